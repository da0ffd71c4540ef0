// Stand-in for Firebase Realtime Database's @IgnoreExtraProperties, written for this project. This stand-in
// never reads values back into classes, so the mark changes nothing here.
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
