/*
 * Shows a list of rows in a support-library list fragment and picks one of two adapters by the
 * theme string: a ranking adapter for the classified theme and a filterable default adapter for
 * every other theme. The factory methods put the rows, theme, subcategory, order and header values
 * in fields before the fragment is shown. onSaveInstanceState writes those same fields into a
 * bundle and onCreateView reads them back, so the keys in both places must stay in step.
 * onCreateView sets up the adapter, the optional category header and, for the directory theme, a
 * search box whose text drives the adapter's filter. A tapped row opens a category pager, a web
 * view or a detail fragment through the activity's performTransaction, and onDestroy clears and
 * shuts down the shared image loader.
 */
package pt.aldalor.thesam.lists.SmallRowsList;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import pt.aldalor.thesam.Directory;
import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.WebviewSimple;
import pt.aldalor.thesam.bd.ItemCategory;
import pt.aldalor.thesam.bd.ItemInfo;
import pt.aldalor.thesam.bd.ItemRanking;
import pt.aldalor.thesam.zcustoms.Utils;

import timber.log.Timber;

/**
 * Holds all of its list state in plain fields, so a recreated instance gets the rows and settings
 * back only from the saved bundle.
 */
public class ListFragment extends android.support.v4.app.ListFragment {

    // THEME INFORMATION
    private String theme;
    /**
     * Row objects shared by both adapters and by onListItemClick; they are ItemRanking for the
     * classified theme, ItemCategory for the category theme and ItemInfo otherwise, and each
     * reader casts to the type it expects.
     */
    private List items;
    private String subcategory;
    /**
     * Only assigned when the directory theme shows its search box; onListItemClick treats a
     * non-null value as the sign that the soft keyboard may be open.
     */
    private EditText editText;

    // CLASSIFIED INFORMATION
    private String currentCategory;
    /**
     * File name relative to the app's files directory, shown next to the category name in the
     * header of the classified list.
     */
    private String currentImageCategory;

    // UIL
    private ImageLoader imageLoader;
    /**
     * Built in onCreateView and passed to every row image load in both adapters; the header image
     * load does not use it.
     */
    protected DisplayImageOptions options;

    /**
     * Chooses which ItemInfo field the search filter compares and which hint the search box shows;
     * when null, the filter compares the title and no hint is set.
     */
    private Directory.DirectoryEnum directoryEnum;
    /**
     * Set in onCreateView and used by the adapters to reach the files directory and by
     * onListItemClick to run fragment transactions.
     */
    private MainActivity activity;

    /**
     * The framework recreates fragments through this no-argument constructor, so after recreation
     * the fields are empty until onCreateView reads the saved bundle.
     */
    public ListFragment() {}

    // STATIC INSTANCES METHODS

    public static ListFragment newInstance(List itemInfo, String theme, String subCategory, String currentCategory, String currentImageCategory) {
        // Sets no order, so directoryEnum stays null and a later search compares titles.
        ListFragment infoList = new ListFragment();
        infoList.setTheme(theme);
        infoList.setArrayItemInfo(itemInfo);
        infoList.setSubCategory(subCategory);
        infoList.setListViewHeader(currentCategory, currentImageCategory);
        return infoList;
    }

    /**
     * Used for ordered lists such as the directory; subcategory and header are set to null so the
     * classified header stays hidden.
     */
    public static ListFragment newInstanceWithOrder(ArrayList<?> objects, String theme, Directory.DirectoryEnum order) {
        ListFragment infoList = new ListFragment();
        infoList.setTheme(theme);
        infoList.setArrayItemInfo(objects);
        infoList.setDirectoryEnum(order);
        infoList.setSubCategory(null); // Just for cleanup
        infoList.setListViewHeader(null, null); // Just for cleanup
        return infoList;
    }

    /**
     * @param directoryEnum Set DirectoryEnum (Name, Area, Location)
     */
    public void setDirectoryEnum(Directory.DirectoryEnum directoryEnum) {
        this.directoryEnum = directoryEnum;
    }

    /**
     * @param sub Sub category (Category search)
     */
    protected void setSubCategory(String sub) {
        this.subcategory = sub;
    }

    /**
     * @param itemInfo Array with the objects to place on the rows ( ItemInfo || ItemCategory )
     */
    protected void setArrayItemInfo(List itemInfo) {
        // Stores the reference as given, so the adapters and the filter read this same list
        // object.
        this.items = itemInfo;
    }

    /**
     * @param theme Set theme (Menu)
     */
    protected void setTheme(String theme) {
        this.theme = theme;
    }

    /**
     * @param category Current category
     * @param imageCategory Image linked to the category
     */
    protected void setListViewHeader(String category, String imageCategory) {
        this.currentCategory = category;
        this.currentImageCategory = imageCategory;
    }

    /**
     * Save fragment state
     *
     * @param savedInstanceState the bundle
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Each key written here must match the key read in onCreateView, or the restored field
        // comes back null.
        Timber.e("GUARDEI NA SAVED INSTANCE");
        // The list is cast to ArrayList, so callers must pass an ArrayList whose elements are
        // Parcelable.
        savedInstanceState.putParcelableArrayList("ITEMS", (ArrayList) items);
        savedInstanceState.putString("THEME", theme);
        savedInstanceState.putString("SUB_CATEGORY", subcategory);
        // Enums are Serializable, so the order is stored directly and cast back on restore; a null
        // order is restored as null.
        savedInstanceState.putSerializable("ORDER", directoryEnum);
        savedInstanceState.putString("CURRENT_CATEGORY", currentCategory);
        savedInstanceState.putString("CURRENT_IMAGE_CATEGORY", currentImageCategory);
        // The state is written before the super call, and the same bundle is passed through to the
        // superclass.
        super.onSaveInstanceState(savedInstanceState);
    }

    //LIFECYCLE METHODS

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view, restores state, picks the adapter from the theme and wires the
        // directory search.
        View v;

        // A fragment with no container gets no view, and the adapter, header and search setup
        // below are all skipped.
        if (container == null)
            return null;

        // Get the inflated layout
        v = inflater.inflate(R.layout.list_view, container, false);

        //getActivity parent
        this.activity = (MainActivity) getActivity();

        //restore state
        if (savedInstanceState != null) {
            // Values restored here overwrite whatever the setters stored, because after recreation
            // only the bundle carries them.
            Timber.e("SAVED != NULL");

            items = savedInstanceState.getParcelableArrayList("ITEMS");
            theme = savedInstanceState.getString("THEME");
            subcategory = savedInstanceState.getString("SUB_CATEGORY");
            directoryEnum = (Directory.DirectoryEnum) savedInstanceState.getSerializable("ORDER");

            currentCategory = (savedInstanceState.getString("CURRENT_CATEGORY"));
            currentImageCategory = savedInstanceState.getString("CURRENT_IMAGE_CATEGORY");
        }

        // Guarantees the size log and the adapters never see a null list; a factory call with a
        // null list gives an empty one.
        if (items == null)
            items = new ArrayList();

        Log.e("LISTA", "SIze: " + items.size());

        // IMAGE LOADING OPTIONS
        this.imageLoader = ImageLoader.getInstance();
        // The loader is a process-wide singleton and is set up with the default configuration each
        // time the view is created, because onDestroy shuts it down.
        this.imageLoader.init(ImageLoaderConfiguration.createDefault(activity));

        // Rows with an empty URI show ic_empty and failed loads show ic_launcher; images are
        // decoded as RGB_565 and cached in memory and on disk.
        this.options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_launcher)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        //ADAPT LISTVIEW BASED ON THE THEME
        if (theme != null) {

            // The theme is compared without regard to case against the string resource; this
            // branch uses the ranking adapter, whose getView casts every item to ItemRanking.
            if (theme.equalsIgnoreCase(getString(R.string.menu_classificados))) {

                //ORDER THE CLASSIFICATION
                setListAdapter(new OrderAdapterClassified(activity, items));

                // SET TEXT
                if (currentCategory != null) {
                    ((TextView) v.findViewById(R.id.header_text)).setText(currentCategory);

                    // The header appears only when a category name is set; the image inside it
                    // also needs currentImageCategory.
                    v.findViewById(R.id.header_layout).setVisibility(View.VISIBLE);

                    if (currentImageCategory != null) {
                        ImageView imageHeader = (ImageView) v.findViewById(R.id.header_image);
                        try {

                            File file = new File(activity.getFilesDir(), currentImageCategory);

                            // The singleton may have been shut down by another instance's
                            // onDestroy, so it is set up again before use.
                            if (!imageLoader.isInited())
                                imageLoader.init(ImageLoaderConfiguration.createDefault(activity));

                            imageLoader.displayImage("file://" + file.getPath(), imageHeader);
                            imageHeader.setVisibility(View.VISIBLE);


                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any failure while loading the header image hides the image and
                            // leaves the header text showing.
                            imageHeader.setVisibility(View.GONE);
                        }
                    }


                } else
                    v.findViewById(R.id.header_layout).setVisibility(View.GONE);

            } else {
                //DEFAULT
                setListAdapter(new OrderAdapter(activity, items));
            }
        }

        // Setup filtering for directory
        LinearLayout searchLayout = (LinearLayout) v.findViewById(R.id.search_layout);
        // This comparison uses equals and so is case-sensitive, unlike the theme checks above; the
        // search box appears only for the directory theme.
        if (theme.equals(getString(R.string.menu_directorio))) {
            searchLayout.setVisibility(View.VISIBLE);
            editText = (EditText) v.findViewById(R.id.inputSearch);

            if (directoryEnum != null) {
                // The hint names the field the filter compares for this order: name, area or
                // location.
                switch (directoryEnum) {
                    case NAME:
                        editText.setHint("Pesquisa por nome...");
                        break;
                    case AREA:
                        editText.setHint("Pesquisa por área...");
                        break;
                    case LOCATION:
                        editText.setHint("Pesquisa por localidade...");
                        break;
                    default:
                        editText.setHint("Pesquisa...");
                        break;
                }
            }

            // Setup the TextWatcher
            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

                }

                // Each keystroke refilters the current adapter with the full text of the box; the
                // cast assumes the directory theme got an OrderAdapter, which happens when its
                // string differs from the classified one.
                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                    ((OrderAdapter) getListView().getAdapter()).getFilter().filter(charSequence.toString());
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        } else {
            searchLayout.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * Divider setup is keyed on literal theme names. "Classificação" gets 5dp dividers, "Oradores"
     * gets 5dp transparent ones, and all other themes get none.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        //SET DIVIDERS
        if (theme.equals("Classificação"))
            getListView().setDividerHeight(Utils.dpToPx(getActivity(), 5));
        else if (theme.equals("Oradores")) {
            // Speaker rows are spaced by 5dp of transparent divider rather than a visible line.
            getListView().setDivider(new ColorDrawable(Color.TRANSPARENT));
            getListView().setDividerHeight(Utils.dpToPx(getActivity(), 5));
        } else
            getListView().setDividerHeight(0);

        // Dividers are set before the super call; the list view already exists because
        // onCreateView returned the layout.
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Routes a tap by theme; taps on the classified ranking list do nothing beyond closing the
     * keyboard.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Dismiss the keyboard if on the directory page
        if (this.editText != null) {
            // Closes the soft keyboard the search box may have opened before another fragment is
            // shown.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }

        //IF NOT CLASSIFICATION
        if (!theme.equalsIgnoreCase(getString(R.string.menu_classificados))) {

            // Shared by the category and detail branches; the web view branch builds its own
            // bundle.
            Bundle bundle = new Bundle();

            //IF CATEGORY
            if (theme.equalsIgnoreCase(getString(R.string.menu_classificacoes))) {
                // Indexes the fragment's own list, not the adapter, which matches here because no
                // filter applies to this theme.
                ItemCategory item = (ItemCategory) items.get(position);

                // Sends the next screen the classified theme with the tapped category's name, the
                // current subcategory and the category thumbnail, the values this class uses as
                // its header.
                bundle.putString("INFO_THEME", getString(R.string.menu_classificados));
                bundle.putString("CATEGORY", item.getName());
                bundle.putString("SUB_CATEGORY", subcategory);
                bundle.putString("IMAGE_CATEGORY", item.getThumbnail());

                // Opens the pager with the category arguments through the activity's fragment
                // transaction.
                ViewPagerWithList list = new ViewPagerWithList();
                list.setArguments(bundle);
                activity.performTransaction(list);
                //IF PRESENTATION
            } else if (theme.equalsIgnoreCase(getString(R.string.apresentacoes)) && ((ItemInfo) getListView().getAdapter().getItem(position)).getUrl() != null && !((ItemInfo) getListView().getAdapter().getItem(position)).getUrl().equals("") && !((ItemInfo) getListView().getAdapter().getItem(position)).getUrl().equals("null")) {

                // Reached only for a presentation row whose URL is non-null, non-empty and not the
                // literal text "null"; other presentation rows fall through to the detail screen.
                ItemInfo item = (ItemInfo) getListView().getAdapter().getItem(position);

                WebviewSimple webview = new WebviewSimple();
                Bundle b = new Bundle();
                b.putString("INFO_THEME", theme);
                b.putString("URL", item.getUrl());
                webview.setArguments(b);

                ((MainActivity) getActivity()).performTransaction(webview);
            } else {

                // Read through the adapter, so under an active search the tapped position maps to
                // the filtered row; for example, position 0 after typing "lis" is the first match,
                // not the first item.
                ItemInfo item = (ItemInfo) getListView().getAdapter().getItem(position);

                // CREATE THE bundle
                bundle.putString("id", item.getId());
                // These bundle keys are the contract with DetailFragment; ids, texts and the four
                // option fields are passed through unchanged, including nulls.
                bundle.putString("title", item.getTitle());
                bundle.putString("theme", theme);
                bundle.putString("description", item.getDescription());
                bundle.putString("url", item.getUrl());
                bundle.putString("imageLink", item.getImageLink());
                bundle.putString("subcategoria", subcategory);
                bundle.putString("option_1", item.getOption_1());
                bundle.putString("option_2", item.getOption_2());
                bundle.putString("option_3", item.getOption_3());
                bundle.putString("option_4", item.getOption_4());

                DetailFragment info = new DetailFragment();
                info.setArguments(bundle);

                activity.performTransaction(info);
            }
        }
    }

    /**
     * Clears both caches and shuts down the loader singleton; the next onCreateView and the
     * adapters' isInited checks set it up again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // CLEAN UP
        if (imageLoader != null && imageLoader.isInited()) {
            imageLoader.clearMemoryCache();
            imageLoader.clearDiscCache();
            imageLoader.destroy();
        }
    }

    //============================================
    //FOR CLASSIFICATION
    //============================================
    public class OrderAdapterClassified extends BaseAdapter {

        /**
         * The same list reference the fragment holds, read as is with no filtering.
         */
        private List<?> itemsAdaptor;
        private Context context;

        public OrderAdapterClassified(Context context, List<?> items) {
            this.context = context;
            this.itemsAdaptor = items;
        }

        public List<?> getData() {
            return this.itemsAdaptor;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, so the list view shows nothing instead of failing.
            return itemsAdaptor != null ? itemsAdaptor.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return itemsAdaptor != null ? itemsAdaptor.get(position) : null;
        }

        /**
         * Positions double as ids, so ids are not stable if the list changes.
         */
        @Override
        public long getItemId(int position) {
            // Row ids are just positions.
            return position;
        }


        /**
         * Reuses the recycled row when there is one and sets every child's content and visibility,
         * so no state is carried over from an earlier row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.row_classified, parent, false);
            }

            // Every item in this adapter must be an ItemRanking, or this cast throws.
            ItemRanking item = (ItemRanking) getItem(position);

            //CREATE THE STRINGS
            String rank = item.getRank() + "º";
            // The classified name is the main line of the row; the team name and time are optional
            // lines around it.
            String title = item.getClassified();
            String thumbnailT = item.getThumbnail();
            // A missing team name stays null and hides the pre-title view below.
            String preTitle = (item.getTeamName() != null) ? item.getTeamName() : null;
            String posTitle = item.getTime();
            // A missing progress becomes -2, meaning no indicator; otherwise the text is parsed,
            // so "1" gives 1 and non-numeric text throws NumberFormatException.
            int progress = (item.getProgress() != null) ? Integer.parseInt(item.getProgress()) : -2;

            ImageView image = (ImageView) v.findViewById(R.id.row_image);

            // Loads the thumbnail from the files directory with the shared options; with no
            // thumbnail the image view is hidden.
            if (thumbnailT != null) {
                try {
                    //BACKGROUND IMAGE
                    File file = new File(activity.getFilesDir(), thumbnailT);

                    if (!imageLoader.isInited())
                        imageLoader.init(ImageLoaderConfiguration.createDefault(activity));

                    // options added //
                    imageLoader.displayImage("file://" + file.getPath(), image, options);
                    image.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else
                image.setVisibility(View.GONE);


            //TODO VERIFICAR
            ImageView progressClassified = (ImageView) v.findViewById(R.id.classified_progress);
            if (progress != -2) {
                progressClassified.setVisibility(View.VISIBLE);
                switch (progress) {
                    case -1:
                        progressClassified.setImageResource(R.drawable.ic_trending_down_white_24dp);
                    case 0:
                        progressClassified.setImageResource(R.drawable.ic_remove_white_24dp);
                    case 1:
                        progressClassified.setImageResource(R.drawable.ic_trending_up_white_24dp);
                }



                progressClassified.setVisibility(View.GONE);
            }
            progressClassified.setVisibility(View.GONE);

            //SET RANK
            TextView rankView = (TextView) v.findViewById(R.id.row_rank);
            // The rank is followed by the ordinal sign, so rank 3 shows as "3º".
            rankView.setText(rank);

            //SET PRETITLE
            TextView preTitleView = (TextView) v.findViewById(R.id.row_pre_title);
            // Both branches set visibility, so a recycled row that had a team name does not keep
            // showing it.
            if (preTitle != null) {
                preTitleView.setText(preTitle);
                preTitleView.setVisibility(View.VISIBLE);
            } else
                preTitleView.setVisibility(View.GONE);

            //SET TITLE
            TextView titleView = (TextView) v.findViewById(R.id.row_title);
            titleView.setText(title);

            //SET POSTITLE (TIME)
            TextView posTitleView = (TextView) v.findViewById(R.id.row_pos_title);
            // A null time hides the post-title view; any other value, even empty, is shown.
            if (posTitle != null) {
                posTitleView.setText(posTitle);
                posTitleView.setVisibility(View.VISIBLE);
            } else
                posTitleView.setVisibility(View.GONE);

            // The view is returned whether or not the image loads, since load errors are caught
            // and printed.
            return v;
        }

    }

    //============================================
    //FOR PRESENTATION | DIRECTORY | NEWS
    //============================================
    public class OrderAdapter extends BaseAdapter implements Filterable {

        /**
         * The full list the filter searches; it is never replaced after construction.
         */
        private List<?> itemsAdaptor;
        /**
         * The rows currently shown; it starts as the same reference as the full list and is
         * replaced on each filter result.
         */
        private List<?> itemsAdaptorFiltered;
        private DirectoryFilter directoryFilter;
        private Context context;

        public OrderAdapter(Context context, List<?> items) {
            this.context = context;
            this.itemsAdaptor = items;
            // The filter is made here ahead of the first search; later getFilter calls return the
            // same instance.
            this.itemsAdaptorFiltered = items;

            //Create the filter
            getFilter();
        }

        @Override
        public int getCount() {
            // Counts the filtered rows, so positions passed to getItem index the filtered list.
            return itemsAdaptorFiltered != null ? itemsAdaptorFiltered.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return itemsAdaptorFiltered != null ? itemsAdaptorFiltered.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Filter getFilter() {
            // One filter instance per adapter, so each search reuses the same object.
            if (directoryFilter == null) {
                directoryFilter = new DirectoryFilter();
            }

            return directoryFilter;
        }

        private class DirectoryFilter extends Filter {

            /**
             * Matches the combining marks that NFD decomposition splits off accented letters.
             */
            private final Pattern ACCENTS_PATTERN = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");

            /**
             * Strips accents and lowercases both strings before a substring test; for example,
             * "São Paulo" and "sao" become "sao paulo" and "sao", so the match succeeds.
             */
            boolean containsIgnoreCaseAndAccents(String haystack, String needle) {
                String hsToCompare = removeAccents(haystack).toLowerCase();
                String nToCompare = removeAccents(needle).toLowerCase();
                return hsToCompare.contains(nToCompare);
            }

            /**
             * NFD turns "ã" into "a" plus a combining tilde, and the pattern removes the tilde,
             * giving "a".
             */
            String removeAccents(String string) {
                return ACCENTS_PATTERN.matcher(Normalizer.normalize(string, Normalizer.Form.NFD))
                        .replaceAll("");
            }

            /**
             * Filter runs this on a worker thread and reads the full list, so the list should not
             * change while a search runs.
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                Collator.getInstance().setStrength(Collator.PRIMARY);
                
                // An empty or null query returns the full list, which brings back every row once
                // the search box is cleared.
                if (constraint != null && constraint.length() > 0) {
                    List<ItemInfo> tempList = new ArrayList<>();

                    for (Object item : itemsAdaptor) {

                        // The title is the default field, used when the order is null or NAME.
                        String compareCamp = ((ItemInfo) item).getTitle();

                        // AREA compares option_1 and LOCATION compares option_2; any other value
                        // compares the title.
                        if (directoryEnum != null) {
                            switch (directoryEnum) {
                                case AREA:
                                    compareCamp = ((ItemInfo) item).getOption_1();
                                    break;
                                case LOCATION:
                                    compareCamp = ((ItemInfo) item).getOption_2();
                                    break;
                                case NAME:
                                default:
                                    compareCamp = ((ItemInfo) item).getTitle();
                                    break;
                            }
                        }
                         
                        // Rows whose compared field is null never match a non-empty query.
                        if (compareCamp != null && containsIgnoreCaseAndAccents(compareCamp, constraint.toString())) {
                            tempList.add((ItemInfo) item);
                        }
                    }

                    // The matches keep the full list's order.
                    filterResults.count = tempList.size();
                    filterResults.values = tempList;
                } else {
                    filterResults.count = itemsAdaptor.size();
                    filterResults.values = itemsAdaptor;
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Filter calls this on the main thread; the cast requires the full list to be an
                // ArrayList, because an empty query hands that list back as the result.
                itemsAdaptorFiltered = (ArrayList<ItemInfo>) filterResults.values;
                notifyDataSetChanged();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates the row only when nothing can be recycled.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = LayoutInflater.from(context);
                v = vi.inflate(R.layout.row_default, parent, false);
            }

            // Every row in this adapter must be an ItemInfo, or this cast throws.
            ItemInfo item = (ItemInfo) getItem(position);

            //CREATE THE STRINGS
            String titleT = item.getTitle();
            // Each option counts as missing when it is null, empty or the text "null" in any case,
            // so "NULL" hides its line.
            String subtitleT = ((item.getOption_1() != null) && !item.getOption_1().equalsIgnoreCase("") && !item.getOption_1().equalsIgnoreCase("null")) ? item.getOption_1() : null;
            String subtitleT2 = ((item.getOption_2() != null) && !item.getOption_2().equalsIgnoreCase("") && !item.getOption_2().equalsIgnoreCase("null")) ? item.getOption_2() : null;
            String subtitleT3 = ((item.getOption_3() != null) && !item.getOption_3().equalsIgnoreCase("") && !item.getOption_3().equalsIgnoreCase("null")) ? item.getOption_3() : null;
            String thumbnailT = item.getThumbnail();

            //SET LAYOUT PARAMS SPECIALY FOR SPEAKERS
            ImageView image = (ImageView) v.findViewById(R.id.news_row_image);

            // Loads the thumbnail from the files directory with the shared options and keeps the
            // image view visible.
            if (thumbnailT != null) {
                try {
                    //BACKGROUND IMAGE
                    File file = new File(activity.getFilesDir(), thumbnailT);

                    if (!imageLoader.isInited())
                        imageLoader.init(ImageLoaderConfiguration.createDefault(activity));

                    // options added //
                    imageLoader.displayImage("file://" + file.getPath(), image, options);
                    image.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // a recycled row must not keep the previous row's image
                if (imageLoader.isInited())
                    imageLoader.cancelDisplayTask(image);
                // Clears the image so the recycled view shows nothing for a row without a
                // thumbnail.
                image.setImageDrawable(null);
            }

            //IF SPEAKER, ENCAIXAR A IMAGEM EM BOAS CONDIÇOES
            if (theme.equals("Oradores"))
                image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            //SET TITLE
            TextView title = (TextView) v.findViewById(R.id.news_row_title);
            // The title is always set, even when null.
            title.setText(titleT);

            //SET SUBTITLE
            TextView subtitle = (TextView) v.findViewById(R.id.news_row_subtitle);
            // Each subtitle line is shown only when its option passed the check above, and hidden
            // otherwise.
            if (subtitleT != null) {
                subtitle.setText(subtitleT);
                subtitle.setVisibility(View.VISIBLE);
            } else
                subtitle.setVisibility(View.GONE);

            //SET SUBTITLE2
            TextView subtitle2 = (TextView) v.findViewById(R.id.subtitle_2);
            if (subtitleT2 != null) {
                subtitle2.setText(subtitleT2);
                subtitle2.setVisibility(View.VISIBLE);
            } else
                subtitle2.setVisibility(View.GONE);

            //SET SUBTITLE3
            TextView subtitle3 = (TextView) v.findViewById(R.id.subtitle_3);
            if (subtitleT3 != null) {
                subtitle3.setText(subtitleT3);
                subtitle3.setVisibility(View.VISIBLE);
            } else
                subtitle3.setVisibility(View.GONE);

            return v;
        }
    }

    /**
     * Returns the subcategory the fragment holds, including one restored from the saved bundle.
     */
    public String getSubcategory() {
        return subcategory;
    }
}
