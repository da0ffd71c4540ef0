/*
 * Shows a recipe's cooking steps as a numbered vertical list. The first onCreateView inflates the
 * layout, reads the "dirlist" string list from the fragment arguments and hands that same list to
 * a DirectionsAdapter; later calls return the cached view without rereading the arguments. The
 * adapter adds one extra row, built from a separate empty-row layout, after the last step. Each
 * step row shows its 1-based position and the step text with its leading numbering cut off.
 */
package com.seltaria.mushroomrecipes;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Objects;

public final class DirectionsFragment extends Fragment {

    private View rootView;
    private Context context;
    private ArrayList<String> directions = new ArrayList<>();


    public final class DirectionsAdapter extends RecyclerView.Adapter<DirectionsAdapter.DirectionViewHolder> {

        private final ArrayList<String> dataset;
        // View type of the empty row shown after the last direction
        private int EMPTY_VIEW = 1;

        public final int getEmptyViewType() {
            return EMPTY_VIEW;
        }

        public DirectionsAdapter(ArrayList<String> mDataset) {
            this.dataset = mDataset;
        }

        public final class DirectionViewHolder extends RecyclerView.ViewHolder {

            private TextView directionText;
            private TextView markView;

            public final TextView getMarkView() {
                return markView;
            }

            public final TextView getDirectionText() {
                return directionText;
            }

            /**
             * Rows of the empty type leave both TextViews null; onBindViewHolder only touches them
             * at step positions.
             */
            public DirectionViewHolder(View view, int viewType) {
                super(view);

                if (viewType != getEmptyViewType()) {
                    directionText = view.findViewById(R.id.textDirect);
                    markView = view.findViewById(R.id.mark);

                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Positions past the last step get view type 1, while step rows keep the adapter
            // default of 0, so the two layouts never mix.
            return position >= dataset.size() ? EMPTY_VIEW : super.getItemViewType(position);
        }

        @Override
        public DirectionsAdapter.DirectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (viewType == EMPTY_VIEW) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_row_toolbar, parent, false);

            } else {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_recipe_direction, parent, false);
            }
            return new DirectionViewHolder(view, viewType);
        }

        @Override
        public int getItemCount() {
            if (dataset == null) return 0;
            else {
                // Always one more than the step count, so an empty list still yields the single
                // empty row: 0 steps give 1 row, 4 steps give 5.
                return dataset.size() == 0 ? 1 : dataset.size() + 1;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull DirectionViewHolder holder, int position) {
            // Reads the fragment's directions field, which is the list passed in as dataset. For
            // "3. Fry the onions" the dot is at index 1 and the text from index 3 is "Fry the
            // onions"; without ". " indexOf returns -1 and only the first character is dropped.
            // The mark is position + 1, whatever number the text carries.
            if (position < dataset.size()) {
                // Text after the leading "N. " numbering
                int dot = directions.get(position).indexOf(". ");
                holder.getDirectionText().setText(directions.get(position).substring(dot + 2, directions.get(position).length()));
                holder.getMarkView().setText(String.valueOf(position + 1));
            }
        }
    }


    private void setupRecyclerView() {
        RecyclerView recList = rootView.findViewById(R.id.directList);
        recList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recList.setLayoutManager(layoutManager);
        // Bundle.getStringArrayList returns null when "dirlist" is absent, and setup then stops
        // here with NullPointerException.
        Objects.requireNonNull(directions);
        DirectionsAdapter adapter = new DirectionsAdapter(directions);

        recList.setAdapter(adapter);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The view, list and adapter are built only once, so a repeated request for the view
        // reuses them; getArguments must be non-null on that first call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_directions, null);
            context = getContext();
            directions = getArguments().getStringArrayList("dirlist");
            setupRecyclerView();
        }

        return rootView;
    }
}
