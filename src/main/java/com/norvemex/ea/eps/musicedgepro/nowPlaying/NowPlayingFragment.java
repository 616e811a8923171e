/*
 * Shows one page of the now-playing pager: a song's cover, title, artist line, favorite button and
 * overflow menu. onCreateView picks a layout from stored style flags, takes the song at the
 * POSITION argument from the host's list, and fills the cover either from a stored picture or from
 * album art loaded by ImageLoader. In styleMode 2 the cover is cropped to a circle. Tags are read
 * off the main thread and fall back to the Song's own fields. The favorite touch handler and both
 * menu listeners use songInfo, position and overflowMenu, which onCreateView must set first.
 */
package com.norvemex.ea.eps.musicedgepro.nowPlaying;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.R;
import com.norvemex.ea.eps.musicedgepro.DialogNorvemex.RepeatCustomDialog;
import com.norvemex.ea.eps.musicedgepro.activities.ActivityFragment;
import com.norvemex.ea.eps.musicedgepro.fragments.DismissableFragment;
import com.norvemex.ea.eps.musicedgepro.edge.model.DampedCosineInterpolator;
import com.norvemex.ea.eps.musicedgepro.edge.provider.ShortcutStore;
import com.norvemex.ea.eps.musicedgepro.edge.service.MainService;
import com.norvemex.ea.eps.musicedgepro.edge.util.DensityUtils;
import com.norvemex.ea.eps.musicedgepro.preferences.FontUtils;
import com.norvemex.ea.eps.musicedgepro.utils.MediaUris;
import com.norvemex.ea.eps.musicedgepro.model.Song;

import java.io.File;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

/**
 * One instance is made per pager page; the POSITION argument ties it to one entry of the host
 * activity's songs list.
 */
public class NowPlayingFragment extends Fragment {

    private View rootView;
    private TextView titleText;
    private TextView artistAlbumText;
    private ImageButton overflowButton;
    private PopupMenu overflowMenu;
    private Context appContext;
    private Common app;
    /**
     * Assigned once in onCreateView. The favorite handler, cover listeners and tag reader all read
     * it, so it stays null if the cast or list lookup throws.
     */
    private Song songInfo;
    private ImageView favoriteButton, defaultImage;
    private ImageView coverImage;
    /**
     * Read from the arguments. navigationMenuListener uses it to index activity.songs again at
     * click time, not through songInfo.
     */
    private int position;
    /**
     * 1 means the fill layout with uncropped images, 2 means the pro layout with circle crops. The
     * image listeners read it later, when loading ends.
     */
    int styleMode;
    /**
     * True only when the pro flag is set. Only then does the stored-picture branch for the cover
     * get checked.
     */
    boolean useCustomStyle = false;


    /**
     * The anonymous AsyncTask and image listeners hold references to this fragment and its views,
     * which the lint suppression covers.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {
        app = (Common) getActivity()
                .getApplicationContext();
        // The stored style is only read when "norvemex_prover" equals "true", ignoring case.
        // STYLE_NOW 1 gives styleMode 1 and the fill layout. Any other value, or no pro flag,
        // gives styleMode 2 and the pro layout, which the cover code later crops to a circle.
        if (ShortcutStore.getValue(getContext(), "norvemex_prover").equalsIgnoreCase("true")) {
            useCustomStyle = true;
            if (ShortcutStore.getInt(getContext(), "STYLE_NOW") == 1) {
                styleMode = 1;
                rootView = inflater.inflate(
                        R.layout.fragment_playlist_pager_fill, container, false);
            } else {
                styleMode = 2;
                rootView = inflater.inflate(
                        R.layout.fragment_playlist_pager_fill_pro, container, false);
            }
        } else {
            styleMode = 2;
            rootView = inflater.inflate(
                    R.layout.fragment_playlist_pager_fill_pro, container, false);
        }

        // This is found before the margin change below, and both layouts must give it
        // ConstraintLayout params or the cast fails.
        RelativeLayout songInfoLayout = rootView.findViewById(R.id.songInfoLayout);

        // keep the song info above the navigation bar
        int navigationHeight = DensityUtils.getNavigationBarHeight(getActivity());
        // A height of 0 keeps the layout's own bottom margin.
        if (navigationHeight != 0) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) songInfoLayout.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, navigationHeight);
            songInfoLayout.setLayoutParams(layoutParams);
        }

        appContext = getActivity()
                .getApplicationContext();
        // getArguments must not be null. If POSITION is absent, Bundle.getInt returns 0, so the
        // first song is shown.
        position = getArguments().getInt("POSITION");
        titleText = rootView.findViewById(R.id.songName);
        artistAlbumText = rootView.findViewById(R.id.artistAlbumName);
        favoriteButton = rootView.findViewById(R.id.favorite_song);
        // The listener is attached before songInfo is set, but it only reads songInfo when a touch
        // happens.
        setupFavoriteTouch(favoriteButton);
        coverImage = rootView.findViewById(R.id.coverArt);

        defaultImage = rootView.findViewById(R.id.image_def);


        titleText.setTypeface(FontUtils.getTypeface(appContext,
                "Futura-Bold-Font"));
        artistAlbumText.setTypeface(FontUtils.getTypeface(appContext,
                "Futura-Book-Font"));

        overflowButton = rootView.findViewById(R.id.now_playing_overflow_icon);
        // The menu is inflated once per view; overflowClickListener only shows it.
        overflowMenu = new PopupMenu(getActivity(), overflowButton);
        overflowMenu.getMenuInflater().inflate(
                R.menu.now_playing_overflow_menu, overflowMenu.getMenu());

        // Everything in this block depends on the host cast and songInfo. Any exception here skips
        // the cover and tag loading, but the marquee and overflow setup after the catch still run.
        try {
            //if you click on repeat
            overflowMenu.setOnMenuItemClickListener(repeatMenuListener);

            //get song info
            // The host activity must be a NowPlayingActivity, and position must be a valid index
            // into its songs.
            songInfo = ((NowPlayingActivity) getActivity()).songs.get(position);

            // A favorite song shows favorite_no and a non-favorite shows favorite_yes. The touch
            // handler keeps the same pairing.
            if (app.getDatabase().isFavorite(songInfo.id)){
                favoriteButton.setImageResource(R.drawable.favorite_no);
            } else  {
                favoriteButton.setImageResource(R.drawable.favorite_yes);
            }



            if (useCustomStyle) {
                // A value of 2 means the user stored their own picture, which replaces album art
                // for every song.
                if (ShortcutStore.getInt(getContext(),
                        "STYLE_NOW_IMAGE_DEFAULT") == 2) {
                    if (styleMode == 2) {
                        //then customize icon
                        try {
                            // The stored bytes are decoded, then cropped. A null result or any
                            // exception shows the default image and leaves the cover view
                            // unchanged.
                            Bitmap cc = DensityUtils.makeCircle(DensityUtils.decodeBitmap(ShortcutStore.getBlob(getContext(),
                                    "NOW_IMMAGE_CIRCLE_BYTE")));
                            if (cc != null) {
                                defaultImage.setVisibility(View.GONE);
                                coverImage.setImageBitmap(cc);
                            } else {
                                defaultImage.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception ee) {
                            defaultImage.setVisibility(View.VISIBLE);
                        }
                    } else {
                        try {
                            //full window
                            Bitmap cc = DensityUtils.decodeBitmap(ShortcutStore.getBlob(getContext(),
                                    "NOW_IMMAGE_FULL_BYTE"));
                            if (cc != null) {
                                defaultImage.setVisibility(View.GONE);
                                coverImage.setImageBitmap(cc);
                            } else {
                                defaultImage.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception ee) {
                            defaultImage.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // Without a stored picture the song cover is requested. As in the non-custom
                    // branch below, a failure shows def2 for styleMode 2 and def4 for styleMode 1.
                    ImageLoader.getInstance().displayImage(
                            MediaUris.getAlbumArtUri(songInfo.albumId).toString(), coverImage,
                            new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

                                @Override
                                public void onLoadingStarted(String arg0, View arg1) {
                                }

                                @Override
                                public void onLoadingFailed(String arg0, View view,
                                                      com.nostra13.universalimageloader.core.assist.FailReason arg2) {
                                    defaultImage.setImageResource(styleMode == 2 ? R.drawable.def2 : R.drawable.def4);
                                    defaultImage.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onLoadingComplete(String arg0, View arg1,
                                                    Bitmap bm) {
                                    defaultImage.setVisibility(View.GONE);

                                    if (styleMode == 2) {
                                        // Scaling ignores aspect ratio: a 600 by 400 cover is
                                        // stretched to 500 by 500 before makeCircle. Passing false
                                        // turns off filtering for this scale.
                                        Bitmap ii = Bitmap.createScaledBitmap(bm, 500, 500, false);
                                        Bitmap ff = DensityUtils.makeCircle(ii);
                                        coverImage.setImageBitmap(ff);
                                    } else {
                                        coverImage.setImageBitmap(bm);
                                    }

                                }

                                @Override
                                public void onLoadingCancelled(String arg0, View view) {
                                }

                            });
                }
            } else {
                // Without the pro flag, album art for the song's albumId is always requested. The
                // listener matches the custom branch, with failure handling split into an if.
                ImageLoader.getInstance().displayImage(
                        MediaUris.getAlbumArtUri(songInfo.albumId).toString(), coverImage,
                        new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String arg0, View arg1) {
                            }

                            @Override
                            public void onLoadingFailed(String arg0, View view,
                                                  com.nostra13.universalimageloader.core.assist.FailReason arg2) {
                                if (styleMode == 2) {
                                    defaultImage.setImageResource(R.drawable.def2);
                                } else {
                                    defaultImage.setImageResource(R.drawable.def4);
                                }
                                defaultImage.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadingComplete(String arg0, View arg1,
                                                Bitmap bm) {
                                defaultImage.setVisibility(View.GONE);

                                if (styleMode == 2) {
                                    Bitmap ii = Bitmap.createScaledBitmap(bm, 500, 500, false);
                                    Bitmap ff = DensityUtils.makeCircle(ii);
                                    coverImage.setImageBitmap(ff);
                                } else {
                                    coverImage.setImageBitmap(bm);
                                }

                            }

                            @Override
                            public void onLoadingCancelled(String arg0, View view) {
                            }

                        });
            }

            // Tags are read on a background thread. title and artist start empty, so a failed read
            // leaves them empty and onPostExecute falls back to the song's own fields.
            AsyncTask<Void, String, Void> tagReader = new AsyncTask<Void, String, Void>() {


                // doInBackground writes these on a worker thread and onPostExecute reads them on
                // the main thread. AsyncTask orders those two steps.
                String title = "";
                String artist = "";

                @Override
                protected Void doInBackground(Void... param) {
                    File file = new File(songInfo.path);

                    try {

                        // Reading can throw for a missing or unsupported file. The catch then
                        // leaves title empty, which selects the fallback below.
                        org.jaudiotagger.audio.AudioFile f = AudioFileIO.read(file);
                        // This yields a tag object even for an untagged file, so getFirst below is
                        // called on a real tag.
                        Tag tag = f.getTagOrCreateAndSetDefault();
                        title = tag.getFirst(FieldKey.TITLE); // Reads the title field
                        artist = tag.getFirst(FieldKey.ARTIST); // Reads the artist field


                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    try {


                        // Only the title decides the branch. A file with a title tag but no artist
                        // tag shows that title over an empty artist line.
                        if (title.equalsIgnoreCase("")) {
                            try {
                                titleText.setText(songInfo.title);
                            } catch (Exception error) {
                                error.printStackTrace();
                                // Shown only when reading the title itself throws.
                                titleText.setText("UnknownSong");
                            }
                            // For example, artist "A" and album "B" give the line "A - B".
                            artistAlbumText.setText(songInfo.artist + " - " + songInfo.album);

                        } else {
                            titleText.setText(title);
                            artistAlbumText.setText(artist);

                        }

                        // Selection is what lets a marquee TextView scroll. It is set again here
                        // because setText runs after the earlier setSelected calls.
                        titleText.setSelected(true);
                        // Starts scrolling text animation
                        artistAlbumText.setSelected(true);
                    } catch (Exception normal) {
                        // Any failure while filling the text views falls back to the song's
                        // values.
                        titleText.setText(songInfo.title);
                        artistAlbumText.setText(songInfo.artist + " - " + songInfo.album);
                        normal.printStackTrace();
                    }


                }
            };


            // This runs on AsyncTask's default executor. onPostExecute may update views after the
            // fragment's view is gone.
            tagReader.execute();


        } catch (Exception ee) {
            ee.printStackTrace();
        }

        // These run even when the try block failed, so the marquee still works on whatever text
        // the layout holds.
        titleText.setSelected(true);
        artistAlbumText.setSelected(true);

        overflowButton.setOnClickListener(overflowClickListener);

        return rootView;
    }

    private void setupFavoriteTouch(View v) {
        // One damped interpolator drives both the press and release animations.
        final Interpolator mInterpolator = new DampedCosineInterpolator();

        v.setOnTouchListener(new View.OnTouchListener() {

            private float downX;
            private float downY;
            long downTime = 0;

            @Override
            public boolean onTouch(final View v, MotionEvent event) {

                // Returning true on ACTION_DOWN claims the gesture, so this view gets the later UP
                // or CANCEL events.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downTime = System.currentTimeMillis();
                        downX = event.getX();
                        downY = event.getY();
                        // The press grows the button to 1.2 times its size in 70 ms. Release
                        // shrinks it back to 1 over 400 ms with the same interpolator.
                        v.animate()
                                .scaleX(1.2f)
                                .scaleY(1.2f)
                                .setDuration(70)
                                .setInterpolator(mInterpolator);
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        v.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(400)
                                .setInterpolator(mInterpolator);

                        // A cancelled touch (the pager took the swipe) only shrinks the button back.
                        if (event.getAction() == MotionEvent.ACTION_UP && v.getId() == R.id.favorite_song) {
                            try {
                                // This flag mirrors the lookup below and is sent to the service as
                                // "is_love".
                                boolean favorite = false;
                                // This toggles the song loaded for this page. The icon is then set
                                // from a fresh lookup, so it shows the stored state rather than a guess.
                                app.getDatabase().toggleFavorite(songInfo);
                                if (app.getDatabase().isFavorite(
                                        songInfo.id)) {
                                    favoriteButton.setImageResource(R.drawable.favorite_no);
                                    favorite = true;

                                } else {
                                    favoriteButton.setImageResource(R.drawable.favorite_yes);
                                    favorite = false;

                                }

                                //send message to notify
                                Intent intent = new Intent(getContext(), MainService.class);
                                // MainService receives the new favorite state through this action
                                // and extra, so its UI can match this page.
                                intent.setAction("UPDATE_FAVORITE_UI");
                                intent.putExtra("is_love", favorite);
                                // startService goes through getActivity. If the fragment is
                                // detached, the exception is caught and only printed.
                                getActivity().startService(intent);

                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }

                        }
                }
                // Every event, including moves, is consumed. A tap therefore never reaches a
                // separate click listener on this view.
                return true;
            }
        });
    }


    /**
     * This only shows the menu built in onCreateView. Item clicks go to repeatMenuListener.
     */
    private View.OnClickListener overflowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            overflowMenu.show();
        }
    };


    /**
     * This is reached through repeatMenuListener's default case. It builds a bundle for the chosen
     * song and pushes a new screen onto the host.
     */
    private PopupMenu.OnMenuItemClickListener navigationMenuListener = (item) -> {
        Fragment fragment;
        Bundle bundle = new Bundle();
        NowPlayingActivity activity = (NowPlayingActivity) getActivity();
        switch (item.getItemId()) {
            // The album item opens an ActivityFragment filtered by albumId, with the album as
            // title and the artist as subtitle.
            case R.id.go_to_this_album:
                fragment = new ActivityFragment();
                bundle.putString("HEADER_TITLE", activity.songs.get(position).album);
                bundle.putString("HEADER_SUB_TITLE", activity.songs.get(position).artist);
                bundle.putString("FROM_WHERE", "ALBUMS");
                bundle.putLong("SELECTION_VALUE", activity.songs.get(position).albumId);
                break;
            // The artist item opens a DismissableFragment filtered by artistId, with the titles
            // swapped and the album art URI added as COVER_PATH.
            case R.id.go_to_this_artist:
                fragment = new DismissableFragment();
                bundle.putString("HEADER_TITLE", activity.songs.get(position).artist);
                bundle.putString("HEADER_SUB_TITLE", activity.songs.get(position).album);
                bundle.putString("FROM_WHERE", "ARTIST");
                bundle.putLong("SELECTION_VALUE", activity.songs.get(position).artistId);
                bundle.putString("COVER_PATH", MediaUris.getAlbumArtUri(activity.songs.get(position).albumId).toString());
                break;
            default:
                // Unknown items return before fragment is used, so fragment is always assigned
                // when setArguments is reached.
                return false;
        }
        fragment.setArguments(bundle);
        ((NowPlayingActivity) getActivity()).pushFragment(fragment);
        // This returns false even after navigating, and repeatMenuListener passes that result on.
        return false;
    };

    /**
     * The custom repeat dialog opens only while the playback service runs; otherwise a short toast
     * asks the user to start playback. Other items go to navigationMenuListener.
     */
    private PopupMenu.OnMenuItemClickListener repeatMenuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            try {
                switch (item.getItemId()) {
                    case R.id.custom_repeat:

                        try {

                            // The dialog needs playback running. Without it, only a toast is
                            // shown.
                            if (app.isServiceRunning()) {
                                // show the custom repeat dialog
                                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                RepeatCustomDialog newFragment = new RepeatCustomDialog();

                                // The dialog is shown under the tag "repeatCustomDialog" in the
                                // activity's fragment manager.
                                newFragment.show(ft, "repeatCustomDialog");
                            } else {
                                Toast.makeText(appContext, R.string.start_playback_to_activate_ab_repeat, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception eeee) {
                            eeee.printStackTrace();
                        }


                        break;

                    default:
                        // Every item other than custom_repeat is delegated here, and its result is
                        // returned directly.
                        return navigationMenuListener.onMenuItemClick(item);
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }

            // This is reached after the repeat case or a caught exception, so the popup never
            // reports an item as consumed.
            return false;
        }
    };
}
