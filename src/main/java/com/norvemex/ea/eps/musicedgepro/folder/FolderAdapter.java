/*
 * Lists the entries of one directory in a RecyclerView, with an extra first row that leads to the
 * parent folder. The directory fragment passed in supplies the rows through setItems, which
 * prepends the up row and refreshes the list. getItemViewType maps that row to view type 1 and all
 * others to 0, and onCreateViewHolder and onBindViewHolder pick the layout and holder by that
 * type. The four parallel lists share indexes, so row i takes its name, subtext, path and type
 * from position i of each. Clicks go back to the fragment: the up row calls navigateUp, and other
 * rows report an adapter position that counts the up row.
 */
package com.norvemex.ea.eps.musicedgepro.folder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.edge.util.DensityUtils;

import java.io.File;
import java.util.List;

public class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives every row click and supplies the current path shown on the up row.
     */
    private DirectoryFragment listener;
    private List<String> names,  subtexts, paths;
    private List<Integer> types;
    private Context context;
    private Common app;

    public FolderAdapter(DirectoryFragment listener, Context context) {
        this.listener = listener;
        this.context = context;
        this.app = (Common) context.getApplicationContext();
    }

    @Override
    public int getItemCount() {
        // Before the first setItems the lists are null, so the count is 0 and RecyclerView calls
        // none of the methods that read the lists.
        return paths == null ? 0 : paths.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        switch (holder.getItemViewType()) {
            case 0:// Normal Folder Item
                FolderViewHolder folderViewHolder = (FolderViewHolder) holder;
                folderViewHolder.titleText.setText(names.get(pos));
                folderViewHolder.subText.setText(subtexts.get(pos));

                // Any type other than folder or audio falls through to the default icon.
                if(types.get(pos) == DirectoryFragment.TYPE_FOLDER)
                    folderViewHolder.icon.setImageResource(R.drawable.icon_folderblue);
                else if (types.get(pos) == DirectoryFragment.TYPE_AUDIO)
                    folderViewHolder.icon.setImageResource(R.drawable.icon_mp3);
                else
                    folderViewHolder.icon.setImageResource(R.drawable.icon_default);
                break;
            case 1:
                UpFolderViewHolder upFolderViewHolder = (UpFolderViewHolder) holder;
                // The up row names the folder being left, so a current path of /storage/Music
                // gives the title ....Music.
                File curPath = new File(listener.getCurrentPath());
                String text = "...." + curPath.getName();

                upFolderViewHolder.titleText.setText(text);
                upFolderViewHolder.icon.setImageResource(R.drawable.drawable_up_folder);
                break;
        }
    }

    /**
     * The lists are kept by reference and the up row is inserted into them, so the caller's own
     * lists gain an element at index 0; they must be mutable and of equal length.
     */
    public void setItems(List<String> names, List<Integer> types,
                         List<String> subtext, List<String> paths) {
        this.names = names;
        this.types = types;
        this.subtexts = subtext;
        this.paths = paths;

        // The first row (type 5) is shown as the "up one folder" item
        this.names.add(0, "ad");
        // Type 5 marks the up row; getItemViewType(int) maps it to view type 1.
        this.types.add(0, 5);
        this.subtexts.add(0, "ad");
        this.paths.add(0, "aa");

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int p) {
        return types.get(p) == 5 ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        switch (viewType) {
            case 0: // Normal Folder View
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.folder_view_layout_pro, parent,
                                false);

                return new FolderViewHolder(view);
            case 1: // Up Folder View
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.folder_view_up_pro, parent, false);

                return new UpFolderViewHolder(view);
            // getItemViewType(int) only returns 0 or 1, so this branch is not reached from it.
            default:
                return null;
        }
    }

    public class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleText, subText, rightSubText;
        private ImageView icon, overflowButton;

        public FolderViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.listViewLeftIcon);
            titleText = (TextView) view.findViewById(R.id.listViewTitleText);
            subText = (TextView) view.findViewById(R.id.listViewSubText);
            rightSubText = (TextView) view.findViewById(R.id.listViewRightSubText);
            rightSubText.setVisibility(View.INVISIBLE);
            overflowButton = (ImageView) view.findViewById(R.id.listViewOverflow);
            overflowButton.setOnClickListener(this);
            overflowButton.setVisibility(View.GONE);
            overflowButton.setOnClickListener(this);
            view.setOnClickListener(this);

            // The row was inflated against the parent, so it carries RecyclerView layout params;
            // its height is forced to 72 dp, converted to pixels for this device.
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
            lp.height = DensityUtils.dpToPx(context, 72);
            view.setLayoutParams(lp);

            // The icon is drawn at 55% of its laid-out size on both axes.
            icon.setScaleX(0.55f);
            icon.setScaleY(0.55f);
        }

        @Override
        public void onClick(View v) {
            // Any click that is not on the overflow button goes to onItemClick with the adapter
            // position, where the up row holds 0, so the first directory entry is position 1.
            if (v.getId() == R.id.listViewOverflow && listener != null){
                // Audio rows report their index among audio rows only, while every other row
                // reports its full adapter position.
                if(types.get(getAdapterPosition()) == DirectoryFragment.TYPE_AUDIO) { //if this is a file type
                    int totalFiles = 0;
                    // With types [5,0,3,0,3] and getAdapterPosition() at 4, one type-3 row comes before it, so the
                    // file index is 1.
                    for (int x = 0; x < getAdapterPosition(); x++) {  //we find out the index of this file in the total file list
                        if(types.get(x) == DirectoryFragment.TYPE_AUDIO)
                            totalFiles++;
                    }

                    listener.onFileOverflow(v, totalFiles);
                } else {
                    listener.onFolderOverflow(v, getAdapterPosition());
                }
            }else{
                listener.onItemClick(getAdapterPosition());
            }
        }
    }

    public class UpFolderViewHolder extends RecyclerView.ViewHolder {
        private TextView titleText;
        private ImageView icon;

        public UpFolderViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.listViewLeftIcon);
            titleText = (TextView) view.findViewById(R.id.listViewTitleText);
            // A click anywhere on the up row asks the fragment to move to the parent directory.
            view.setOnClickListener((view1) -> listener.navigateUp());
        }
    }
}
