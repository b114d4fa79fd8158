package com.zalrolia.sgflight.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Works like ArrayAdapter, but the filter also matches word prefixes and addAll replaces the
 * content instead of appending. Once a filter has run, originalValues holds the full list and
 * objects holds only the filtered view.
 */
public class FilterableArrayAdapter<T>  extends BaseAdapter implements Filterable {
	
	/**
	 * Guards objects and originalValues between the filter's worker thread and callers of addAll.
	 */
	protected final Object lock = new Object();

    private int dropDownResource;

    /**
     * The resource indicating what views to inflate to display the content of this
     * array adapter.
     */
    private int resource;

    /**
     * If the inflated resource is not a TextView, {@link #fieldId} is used to find
     * a TextView inside the inflated views hierarchy. This field must contain the
     * identifier that matches the one defined in the resource file.
     */
    private int fieldId = 0;

    /**
     * Indicates whether or not {@link #notifyDataSetChanged()} must be called whenever
     * {@link #addAll(Collection)} is called.
     */
    private boolean notifyOnChange = true;

    private Context context;

    // A copy of the original objects list, initialized from and then used instead as soon as
    // the filter is used. objects will then only contain the filtered values.
    protected ArrayList<T> originalValues;
    protected List<T> objects;
    private LayoutInflater inflater;

    /**
     * Filter used in {@link #getFilter()} to filter records.
     */
    private ArrayFilter filter;

    /**
     * Constructor
     *
     * @param context The current context.
     * @param resource The resource ID for a layout file containing a TextView to use when
     *                 instantiating views.
     */
    public FilterableArrayAdapter(final Context context, final int resource) {
        init(context, resource, 0, new ArrayList<T>());
    }

    /**
     * Constructor
     *
     * @param context The current context.
     * @param resource The resource ID for a layout file containing a TextView to use when
     *                 instantiating views.
     * @param objects The objects to represent in the ListView.
     */
    public FilterableArrayAdapter(final Context context, final int resource, final List<T> objects) {
        init(context, resource, 0, objects);
    }

    /**
     * Any refresh turns notifyOnChange back on, so the next addAll will notify again.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        notifyOnChange = true;
    }

    /**
     * Both constructors pass 0 for the field id, so the inflated view itself must be a TextView.
     * The resource is used for drop-downs too.
     */
    private void init(final Context context, final int resource, final int textViewResourceId, final List<T> objects) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resource = this.dropDownResource = resource;
        this.objects = objects;
        fieldId = textViewResourceId;
    }

    /**
     * Returns the context associated with this array adapter. The context is used
     * to create views from the resource passed to the constructor.
     *
     * @return The Context associated with this adapter.
     */
    public Context getContext() {
        return context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        return objects.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T getItem(final int position) {
        // position must be in 0..getCount()-1, as objects.get throws otherwise.
        return objects.get(position);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(final int position) {
        // Ids are positions, so they change whenever filtering changes the list.
        return position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, resource);
    }

    private View createViewFromResource(final int position, final View convertView, final ViewGroup parent,
            final int resource) {
        View view;
        TextView text;

        if (convertView == null) {
            // Inflated with the parent for layout params but not attached to it; the list attaches
            // the view itself.
            view = inflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        try {
            if (fieldId == 0) {
                //  If no custom field is assigned, assume the whole resource is a TextView
                text = (TextView) view;
            } else {
                //  Otherwise, find the TextView field within the layout
                text = (TextView) view.findViewById(fieldId);
            }
        } catch (final ClassCastException e) {
            Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
            // A root that is not a TextView is rethrown as IllegalStateException, keeping the
            // ClassCastException as its cause.
            throw new IllegalStateException(
                    "ArrayAdapter requires the resource ID to be a TextView", e);
        }

        final T item = getItem(position);
        // CharSequence items keep their styling. Other items show toString(), which is also the
        // text the filter matches, so items must not be null.
        if (item instanceof CharSequence) {
            text.setText((CharSequence)item);
        } else {
            text.setText(item.toString());
        }

        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, dropDownResource);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Filter getFilter() {
        // Created once and reused by every caller.
        if (filter == null) {
            filter = new ArrayFilter();
        }
        return filter;
     }

    /**
     * Replaces the content of the array with the specified Collection.
     *
     * @param collection The Collection to put into the array.
     */
    public void addAll(final Collection<? extends T> collection) {
        // After a filter has run, new items go only to originalValues, and the visible list stays
        // the old filtered result until the next filter pass. The notification happens outside the
        // lock.
        synchronized (lock) {
            if (originalValues != null) {
                originalValues.clear();
                originalValues.addAll(collection);
            } else {
                objects.clear();
                objects.addAll(collection);
            }
        }
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * <p>An array filter constrains the content of the array adapter with
     * a prefix.</p>
     *
     * <p>All items whose lower-cased toString() or one of its space-separated
     * words start with the filter specified as the constraint are kept, all the
     * others are removed from the content of the array.</p>
     */
    private class ArrayFilter extends Filter {
        @Override
        protected FilterResults performFiltering(final CharSequence prefix) {
            final FilterResults results = new FilterResults();

            // On the first filter call the current list is copied, and from then on that copy is
            // the full data set.
            if (originalValues == null) {
                synchronized (lock) {
                    originalValues = new ArrayList<T>(objects);
                }
            }

            // A null or empty prefix returns a copy of every item, never originalValues itself.
            if (prefix == null || prefix.length() == 0) {
                final ArrayList<T> list;
                synchronized (lock) {
                    list = new ArrayList<T>(originalValues);
                }
                results.values = list;
                results.count = list.size();
            } else {
                // Both the prefix and each value are lower-cased with the same default locale, so
                // the match ignores case.
                final String prefixString = prefix.toString().toLowerCase();
                final ArrayList<T> list;
                synchronized (lock) {
                    // The list is copied under the lock so the loop below can run without holding
                    // it.
                    list = new ArrayList<T>(originalValues);
                }
                final int count = list.size();

                final ArrayList<T> newValues = new ArrayList<T>();

                for (int i = 0; i < count; i++) {
                    final T value = list.get(i);
                    final String valueText = value.toString().toLowerCase();

                    // First match against the whole, non-splitted value
                    if (valueText.startsWith(prefixString)) {
                        newValues.add(value);
                    } else {
                        // Splits only on single spaces, so a tab or other separator does not start
                        // a new word.
                        final String[] words = valueText.split(" ");
                        for (String word : words) {
                            if (word.startsWith(prefixString)) {
                                newValues.add(value);
                                // Stops after the first matching word so an item is added at most
                                // once.
                                break;
                            }
                        }
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(final CharSequence constraint, final FilterResults results) {
            //noinspection unchecked
            objects = (List<T>) results.values;
            // An empty result invalidates the view rather than just notifying of a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
