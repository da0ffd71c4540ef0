/*
 * Shows a recipe's ingredients with a cart toggle on each row, and keeps the ticked ones in a JSON
 * shop list that is stored in a local file. For a signed-in user, the list is also mirrored to a
 * Firebase Realtime Database node under that user's id. onCreateView reads the ingredient names
 * and recipe title from the arguments and takes the add-all button and shadow view from the host
 * activity. onStart loads the stored selection into checkedStates, builds the adapter and, when a
 * user is signed in, subscribes to remote changes. Row clicks and the add-all button flip
 * checkedStates and call saveIngredients, which rewrites this recipe's entry, writes the file and
 * pushes the same text to the database, using the synced flag to skip the echo.
 */
package com.seltaria.mushroomrecipes;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IngredientsFragment extends Fragment {
    private IngredientAdapter adapter;
    private View rootView;
    private RecyclerView recyclerView;
    /**
     * Ingredient names from the "inglist" argument; each name's index is both its key in
     * checkedStates and its adapter position.
     */
    private ArrayList<String> ingredients = new ArrayList<>();
    /**
     * Cart state per ingredient index. Every loop over it walks keys 0 to size()-1, so the keys
     * must stay contiguous from zero and match the ingredients list.
     */
    private HashMap<Integer, Boolean> checkedStates = new HashMap<>();

    private Context context;
    private Button addAllButton;
    // Set after pushing local changes, so the echoed remote update is skipped once
    private boolean synced;
    private String title;
    private View shadowView;
    /**
     * The whole shop list, shaped as {"Ingredients": [ {title: [ {"0": name}, {"1": name}, ... ]},
     * ... ]}; this is the text written to the file and to the database.
     */
    private JSONObject ingredientsObject;
    /**
     * The "Ingredients" array of ingredientsObject, with one single-key object per recipe title.
     */
    private JSONArray ingredientsArray = new JSONArray();
    /**
     * This recipe's stored selection as found by the last load; it stays empty when the title was
     * not found.
     */
    private JSONArray ingredientsList;
    /**
     * Position of this recipe's entry in ingredientsArray, or -1 while the last load found none
     * and no save has created one.
     */
    private int titleIndex;
    private FirebaseAuth auth;
    private DatabaseReference databaseRef;
    private FirebaseUser currentUser;
    private DatabaseReference ingredientsRef;
    private ValueEventListener ingredientsListener;

    /**
     * Fragments need a public no-argument constructor; the remaining state is filled in by
     * onCreateView and onStart.
     */
    public IngredientsFragment() {
        this.ingredientsList = new JSONArray();
        this.titleIndex = -1;
    }

    /**
     * Registered on the add-all button in onCreateView; it takes the fragment explicitly and
     * forwards to toggleAll.
     */
    private static final void onAddAllClicked(IngredientsFragment fragment, View it) {
        fragment.toggleAll();
    }

    /**
     * Runs at the end of every onStart, so each restart creates and attaches a new adapter over
     * the same ingredients list.
     */
    private void setupRecyclerView() {
        this.recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.context);
        this.recyclerView.setLayoutManager(layoutManager);
        this.adapter = new IngredientAdapter(this.ingredients);
        this.recyclerView.setAdapter(this.adapter);
    }

    /**
     * It returns false as soon as any stored state is false, but keeps scanning to the end. With
     * an empty map it returns true. Example: {0:true, 1:false} gives false.
     */
    public final boolean allChecked() {
        int size = this.checkedStates.size();
        boolean result = true;
        for (int i = 0; i < size; i++) {
            Boolean isChecked = this.checkedStates.get(i);
            if (!isChecked) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Stops at the first ticked entry; an empty map gives false.
     */
    public final boolean anyChecked() {
        int size = this.checkedStates.size();
        for (int i = 0; i < size; i++) {
            Boolean isChecked = this.checkedStates.get(i);
            if (isChecked) {
                return true;
            }
        }
        return false;
    }

    /**
     * If every ingredient is in the cart, this empties it and hides the button. Otherwise it adds
     * them all and shows the button. Both paths save before refreshing the list.
     */
    private final void toggleAll() {
        // This label reflects the state before the toggle; each branch below sets it again once
        // the states have changed.
        if (this.allChecked()) {
            this.addAllButton.setText(this.getText(R.string.delAllFromCart));
        } else {
            this.addAllButton.setText(this.getText(R.string.addAllToCart));
        }

        String message;
        int size;
        if (this.allChecked()) {
            size = this.checkedStates.size();
            for (int i = 0; i < size; i++) {
                this.checkedStates.put(i, false);
            }

            // Saving with every state false makes saveIngredients drop this recipe's entry when
            // one exists, so the file and the remote copy lose it before the list redraws.
            this.saveIngredients();
            this.adapter.notifyDataSetChanged();
            this.addAllButton.setText(this.getText(R.string.addAllToCart));
            message = this.getString(R.string.dellIngInshoppingCart);
            this.showToast(message);
            this.addAllButton.setVisibility(View.INVISIBLE);
            this.shadowView.setVisibility(View.INVISIBLE);
        } else {
            size = this.checkedStates.size();
            for (int i = 0; i < size; i++) {
                this.checkedStates.put(i, true);
            }

            // With every state true, the save writes all names in list order; for example, three
            // ingredients become [{"0":a},{"1":b},{"2":c}] under the title.
            this.saveIngredients();
            this.adapter.notifyDataSetChanged();
            this.addAllButton.setText(this.getText(R.string.delAllFromCart));
            this.addAllButton.setVisibility(View.VISIBLE);
            this.shadowView.setVisibility(View.VISIBLE);
            message = this.getString(R.string.addIngInshoppingCart);
            this.showToast(message);
        }
    }

    /**
     * Rebuilds checkedStates from the stored shop list by marking each ingredient whose name
     * appears in this recipe's entry. It is called from onStart, from subscribeToFirebase, and
     * after a remote update rewrites the file.
     */
    public final void loadIngredients() {
        this.ingredientsObject = new JSONObject();
        this.ingredientsArray = new JSONArray();
        this.ingredientsList = new JSONArray();
        // This replaces the fresh object above. If the loaded object has no "Ingredients" array,
        // the JSONException below is printed, and ingredientsArray and ingredientsList stay as the
        // empty arrays set just before.
        this.ingredientsObject = new ShopListLoader(this.context).loadShopList();
        // Resetting before the search means a title that is not in the file makes the next save
        // append a new entry instead of overwriting a stale position.
        this.titleIndex = -1;

        try {
            this.ingredientsArray = this.ingredientsObject.getJSONArray("Ingredients");
            int length = this.ingredientsArray.length();
            // Find the entry stored under this recipe's title
            for (int i = 0; i < length; i++) {
                JSONObject obj = this.ingredientsArray.getJSONObject(i);
                // Only the first entry with this title is used. titleIndex stays -1 when there is
                // no match.
                if (obj.has(this.title)) {
                    this.ingredientsList = obj.getJSONArray(this.title);
                    this.titleIndex = i;
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Each ingredient starts unticked and becomes ticked when some stored item equals its
        // name. Each stored item is read under its own position as key ("0", "1", ...), which
        // matches how saveIngredients writes them. Example: stored [{"0":"salt"}] with ingredients
        // [pepper, salt] gives {0:false, 1:true}.
        int last = this.ingredients.size() - 1;
        for (int index = 0; index <= last; index++) {
            this.checkedStates.put(index, false);
            int length = this.ingredientsList.length();
            for (int j = 0; j < length; j++) {
                String item;
                try {
                    item = this.ingredientsList.getJSONObject(j).getString(String.valueOf(j));
                } catch (JSONException e) {
                    e.printStackTrace();
                    item = "";
                }

                if (Objects.equals(this.ingredients.get(index), item)) {
                    this.checkedStates.put(index, true);
                    // Any ticked ingredient reveals the button and shadow. Nothing here hides
                    // them, so a load that finds no match leaves their visibility as it was.
                    this.addAllButton.setVisibility(View.VISIBLE);
                    this.shadowView.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
    }

    /**
     * Does nothing until setupRecyclerView has created the adapter. After that, each call rewrites
     * the whole file and, while a database reference exists, uploads the same JSON text as a
     * single string value.
     */
    public final void saveIngredients() {
        if (this.adapter != null) {
            // Names are collected in ingredient order, and their stored positions are renumbered
            // from 0 on every save.
            ArrayList<String> selectedList = new ArrayList<>();
            int size = this.checkedStates.size();
            for (int i = 0; i < size; i++) {
                Boolean isChecked = this.checkedStates.get(i);
                if (isChecked) {
                    selectedList.add(this.ingredients.get(i));
                }
            }

            JSONArray selectedArray = new JSONArray();
            int last = selectedList.size() - 1;
            for (int i = 0; i <= last; i++) {
                try {
                    JSONObject item = new JSONObject();
                    // Keys are positions within the selection, not ingredient indices. Ticking
                    // only the second and fourth of four ingredients stores
                    // [{"0":second},{"1":fourth}].
                    item.put(String.valueOf(i), selectedList.get(i));
                    selectedArray.put(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            JSONObject titleObject = new JSONObject();

            try {
                titleObject.put(this.title, selectedArray);
                // There are three cases: an existing entry with items is replaced, an existing
                // entry with no items is removed, and no entry at all means the new one is
                // appended.
                if (this.titleIndex >= 0) {
                    if (selectedArray.length() > 0) {
                        // Replaces the entry in place, so the other recipes keep their positions.
                        this.ingredientsArray.put(this.titleIndex, titleObject);
                    } else {
                        // Nothing selected any more: drop this recipe's entry
                        JSONArray newArray = new JSONArray();
                        int length = this.ingredientsArray.length();
                        for (int i = 0; i < length; i++) {
                            if (i != this.titleIndex) {
                                newArray.put(this.ingredientsArray.get(i));
                            }
                        }

                        // The filtered copy is moved into a new array, and ingredientsObject is
                        // then rebuilt around it below.
                        this.ingredientsArray = new JSONArray();
                        int newLength = newArray.length();
                        for (int i = 0; i < newLength; i++) {
                            this.ingredientsArray.put(newArray.get(i));
                        }

                        // Points one past the end, so a later non-empty save puts its entry at
                        // that index, which appends it. Example: [A, this, B] with titleIndex 1
                        // becomes [A, B] with titleIndex 2.
                        this.titleIndex = this.ingredientsArray.length();
                    }
                } else {
                    // Records where the entry will land, then appends it. This happens even when
                    // the selection is empty, which stores the title with an empty array.
                    this.titleIndex = this.ingredientsArray.length();
                    this.ingredientsArray.put(titleObject);
                }

                // The wrapper is rebuilt because the removal branch replaces ingredientsArray with
                // a new object that the old wrapper does not hold.
                this.ingredientsObject = new JSONObject();
                this.ingredientsObject.put("Ingredients", this.ingredientsArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // The path is built from the package name. The old file is deleted and recreated,
                // and it then holds only the serialised shop list.
                String fname = "data/data/" + this.context.getPackageName() + "/shoplist.json";
                File file = new File(fname);
                file.delete();
                FileOutputStream outputStream = new FileOutputStream(file);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
                outputStreamWriter.write(String.valueOf(this.ingredientsObject));
                // ingredientsRef is non-null only from subscribeToFirebase until onDestroyView, so
                // signed-out users or a destroyed view get a file write only.
                if (this.ingredientsRef != null) {
                    this.ingredientsRef.setValue(String.valueOf(this.ingredientsObject));
                    this.synced = true;
                }

                outputStreamWriter.close();
            } catch (Throwable e) {
                this.showToast("Exception: " + e);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and its setup are built once and then reused. onDestroyView does not clear
        // rootView, so a recreated view gets the same instance and this block does not run again.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_ingredients, (ViewGroup) null);
            this.context = this.getContext();
            this.checkedStates = new HashMap<>();
            Bundle arguments = this.getArguments();
            // Requires arguments holding "inglist", the ingredient names, and "title", the key of
            // this recipe in the shop list.
            this.ingredients = arguments.getStringArrayList("inglist");
            this.title = arguments.getString("title");
            Activity activity = this.getActivity();
            // The button and shadow belong to the host activity's layout, not to this fragment's.
            // They start hidden until a ticked ingredient shows them.
            this.shadowView = activity.findViewById(R.id.viewAddShadow);
            this.addAllButton = (Button) activity.findViewById(R.id.buttonAddAll);
            this.shadowView.setVisibility(View.INVISIBLE);
            this.addAllButton.setVisibility(View.INVISIBLE);
            this.addAllButton.setOnClickListener(view -> onAddAllClicked(this, view));
            this.recyclerView = (RecyclerView) this.rootView.findViewById(R.id.recipeList);
        }

        return this.rootView;
    }

    /**
     * Inflates toast_layout, puts the message in its textToast view, and uses the context captured
     * in onCreateView.
     */
    public final void showToast(String message) {
        Toast toast = new Toast(this.context);
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View toastLayout = inflater.inflate(R.layout.toast_layout, (ViewGroup) null);
        TextView toastText = (TextView) toastLayout.findViewById(R.id.textToast);
        toastText.setText(message);
        toast.setView(toastLayout);
        // The toast uses a custom layout.
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        this.databaseRef = FirebaseDatabase.getInstance().getReference();
        this.auth = FirebaseAuth.getInstance();
        this.currentUser = this.auth.getCurrentUser();
        // Both branches load the stored selection and label the add-all button from it; only a
        // signed-in user also gets the remote subscription.
        if (this.currentUser != null) {
            int last = this.ingredients.size() - 1;
            for (int index = 0; index <= last; index++) {
                this.checkedStates.put(index, false);
            }

            this.loadIngredients();
            // If every ingredient is ticked, the label offers removing them all; otherwise it
            // offers adding them all.
            if (this.allChecked()) {
                this.addAllButton.setText(this.getString(R.string.delAllFromCart));
            } else {
                this.addAllButton.setText(this.getString(R.string.addAllToCart));
            }

            this.subscribeToFirebase();
        } else {
            this.loadIngredients();
            if (this.allChecked()) {
                this.addAllButton.setText(this.getString(R.string.delAllFromCart));
            } else {
                this.addAllButton.setText(this.getString(R.string.addAllToCart));
            }
        }

        // The adapter is created after the load, so its first bind sees the loaded states.
        this.setupRecyclerView();
    }

    /**
     * Points ingredientsRef at Ingredients/<uid> and keeps it synced, reloads the local list, then
     * registers a listener that reconciles the remote value with the local file. Nothing happens
     * without a signed-in user.
     */
    private void subscribeToFirebase() {
        this.databaseRef = FirebaseDatabase.getInstance().getReference();
        if (this.currentUser != null) {
            this.ingredientsRef = this.databaseRef.child("Ingredients").child(this.currentUser.getUid());
            this.ingredientsRef.keepSynced(true);
            this.loadIngredients();
            // The returned listener is stored so that onStop can remove it.
            this.ingredientsListener = this.ingredientsRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // When synced is set, this change is treated as this fragment's own upload, so
                    // the flag is cleared and nothing else happens.
                    if (!IngredientsFragment.this.isSynced()) {
                        if (dataSnapshot.getValue() != null) {
                            String remoteData = dataSnapshot.getValue().toString();
                            // Any value containing this text is treated as a full shop list and
                            // overwrites the local file. A write error is shown as a toast and the
                            // file is reloaded anyway.
                            if (remoteData.contains("{\"Ingredients\"")) {
                                // Remote list is valid: mirror it into the local file
                                try {
                                    // Uses the same path as saveIngredients, so the remote text
                                    // replaces the local file as it is.
                                    String fname = "data/data/" + IngredientsFragment.this.getHostContext().getPackageName() + "/shoplist.json";
                                    File file = new File(fname);
                                    file.delete();
                                    FileOutputStream fOut = new FileOutputStream(file);
                                    OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                                    myOutWriter.write(remoteData);
                                    myOutWriter.close();
                                } catch (Throwable e) {
                                    IngredientsFragment.this.showToast("Exception: " + e);
                                }

                                // Reloads from the rewritten file and redraws every row from the
                                // new states.
                                IngredientsFragment.this.loadIngredients();
                                IngredientsFragment.this.getAdapter().notifyDataSetChanged();
                                return;
                            }
                            // Reached when a remote value exists but lacks the shop-list marker;
                            // without a reference there is nowhere to upload the local copy.
                            if (IngredientsFragment.this.getIngredientsRef() == null) {
                                return;
                            }
                        } else if (IngredientsFragment.this.getIngredientsRef() == null) {
                            return;
                        }
                        // Remote list is missing or invalid: upload the local one
                        IngredientsFragment.this.getIngredientsRef().setValue(String.valueOf(IngredientsFragment.this.getIngredientsObject()));
                    } else {
                        // Clearing the flag means only one callback is skipped for each local
                        // save.
                        IngredientsFragment.this.setSynced(false);
                    }
                }

                // Cancellation errors are ignored.
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }

    @Override
    public void onStop() {
        // onStart subscribes again, so the listener it added is removed here.
        if (this.ingredientsListener != null) {
            // ingredientsRef is still set here, because onDestroyView, which clears it, runs after
            // onStop.
            this.ingredientsRef.removeEventListener(this.ingredientsListener);
            this.ingredientsListener = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Without the reference, saveIngredients stops uploading and stops setting synced until
        // the next subscription.
        this.ingredientsRef = null;
        super.onDestroyView();
    }

    /**
     * These accessors are how the adapter's click listener and the database listener reach the
     * fragment's state.
     */
    public final View getShadowView() {
        return this.shadowView;
    }

    public final void setSynced(boolean synced) {
        this.synced = synced;
    }

    public final Button getAddAllButton() {
        return this.addAllButton;
    }

    public final Context getHostContext() {
        return this.context;
    }

    public final JSONObject getIngredientsObject() {
        return this.ingredientsObject;
    }

    public final IngredientAdapter getAdapter() {
        return this.adapter;
    }

    public final DatabaseReference getIngredientsRef() {
        return this.ingredientsRef;
    }

    public final boolean isSynced() {
        return this.synced;
    }

    /**
     * Renders one row per ingredient plus a trailing spacer row. It reads the cart state straight
     * from the fragment's checkedStates, and on a click it updates that state, saves, and adjusts
     * the add-all button.
     */
    public final class IngredientAdapter extends RecyclerView.Adapter<IngredientAdapter.IngredientViewHolder> {
        private final ArrayList<String> ingredients;
        /**
         * View type of the spacer row; it differs from the default 0 that super.getItemViewType
         * returns for ingredient rows.
         */
        private int emptyViewType;

        @Override
        public void onBindViewHolder(final IngredientViewHolder holder, final int position) {
            // The spacer row at position size() has no text or icon views, so binding is skipped
            // for it.
            if (position < this.ingredients.size()) {
                TextView ingredientText = holder.getIngredientText();
                ingredientText.setText(IngredientsFragment.this.ingredients.get(position));
                Boolean checked = IngredientsFragment.this.checkedStates.get(position);
                if (!checked) {
                    ImageView cartIcon = holder.getCartIcon();
                    cartIcon.setImageResource(R.drawable.icon_shopping_uncheck);
                } else {
                    ImageView cartIcon = holder.getCartIcon();
                    cartIcon.setImageResource(R.drawable.icon_shopping_checked);
                }

                // The listener uses the position captured when this row was bound and flips that
                // index in checkedStates.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        boolean wasChecked = IngredientsFragment.this.checkedStates.get(position);
                        ImageView cartIcon = holder.getCartIcon();
                        if (wasChecked) {
                            cartIcon.setImageResource(R.drawable.icon_shopping_uncheck);
                            IngredientsFragment.this.checkedStates.put(position, false);
                            String message = IngredientsFragment.this.getString(R.string.dellIngInshoppingCart);
                            IngredientsFragment.this.showToast(message);
                            // Saving on each click keeps the file and the remote copy in step;
                            // removing the last tick makes saveIngredients drop this recipe's
                            // entry.
                            IngredientsFragment.this.saveIngredients();
                            // Removing a tick always breaks the all-ticked state, so the label
                            // goes back to offering add-all.
                            if (!IngredientsFragment.this.allChecked()) {
                                Button button = IngredientsFragment.this.getAddAllButton();
                                button.setText(IngredientsFragment.this.getText(R.string.addAllToCart));
                            }

                            // The button and shadow are hidden only once no ingredient is ticked.
                            if (!IngredientsFragment.this.anyChecked()) {
                                Button button = IngredientsFragment.this.getAddAllButton();
                                button.setVisibility(View.INVISIBLE);
                                View shadow = IngredientsFragment.this.getShadowView();
                                shadow.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            cartIcon.setImageResource(R.drawable.icon_shopping_checked);
                            IngredientsFragment.this.checkedStates.put(position, true);
                            String message = IngredientsFragment.this.getString(R.string.addIngInshoppingCart);
                            IngredientsFragment.this.showToast(message);
                            IngredientsFragment.this.saveIngredients();
                            Button button = IngredientsFragment.this.getAddAllButton();
                            // The label defaults to add-all and switches to remove-all only when
                            // this tick completed the set. The button is shown because at least
                            // one item is now ticked.
                            button.setText(IngredientsFragment.this.getText(R.string.addAllToCart));
                            if (IngredientsFragment.this.allChecked()) {
                                button.setText(IngredientsFragment.this.getText(R.string.delAllFromCart));
                            }

                            button.setVisibility(View.VISIBLE);
                            View shadow = IngredientsFragment.this.getShadowView();
                            shadow.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }

        @Override
        public IngredientViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            IngredientViewHolder holder;
            // Spacer rows use the empty_row_toolbar layout; every other row uses the ingredient
            // row layout.
            if (viewType == this.emptyViewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_row_toolbar, parent, false);
                holder = new IngredientViewHolder(view, viewType);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recipe_ing, parent, false);
                holder = new IngredientViewHolder(view, viewType);
            }

            return holder;
        }

        // One extra trailing row for the empty toolbar spacer
        @Override
        public int getItemCount() {
            // A null list yields no rows at all, not even the spacer.
            if (this.ingredients == null) {
                return 0;
            } else {
                // Example: three ingredients give four rows, positions 0 to 2 plus the spacer at
                // 3. An empty list still gives the spacer alone.
                return this.ingredients.size() != 0 ? 1 + this.ingredients.size() : 1;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Every position at or past the end of the list is the spacer.
            return position >= this.ingredients.size() ? this.emptyViewType : super.getItemViewType(position);
        }

        public final int getEmptyViewType() {
            return this.emptyViewType;
        }

        public IngredientAdapter(ArrayList<String> ingredients) {
            super();
            this.ingredients = ingredients;
            this.emptyViewType = 1;
        }

        public final class IngredientViewHolder extends RecyclerView.ViewHolder {
            private TextView ingredientText;
            private ImageView cartIcon;

            public final TextView getIngredientText() {
                return this.ingredientText;
            }

            public final ImageView getCartIcon() {
                return this.cartIcon;
            }

            public IngredientViewHolder(View view, int viewType) {
                super(view);
                // Spacer holders leave both views null; onBindViewHolder never reads them because
                // it skips positions past the list.
                if (viewType != IngredientAdapter.this.getEmptyViewType()) {
                    this.ingredientText = (TextView) view.findViewById(R.id.textIngredient);
                    this.cartIcon = (ImageView) view.findViewById(R.id.imageCart);
                }
            }
        }
    }
}
