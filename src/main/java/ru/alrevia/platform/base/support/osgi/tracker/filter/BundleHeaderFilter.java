package ru.alrevia.platform.base.support.osgi.tracker.filter;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;

import ru.alrevia.platform.base.support.osgi.tracker.BundleFilter;

/**
 * Accepts bundles whose manifest has all the given headers; the result holds their values in the
 * order the headers were added.
 */
public class BundleHeaderFilter implements BundleFilter<String> {

    public static final String FILTER_ID = "bundle.headers";

    protected List<String> headers = new ArrayList<>();

    public BundleHeaderFilter header(String header) {
        headers.add(header);
        return this;
    }

    @Override
    public String getFilterId() {
        return FILTER_ID;
    }

    @Override
    public List<String> checkBundle(Bundle bundle, BundleEvent event) {
        List<String> result = new ArrayList<>();
        for (String header : headers) {
            String value = bundle.getHeaders().get(header);
            if (value == null) return null;
            result.add(value);
        }
        return result;
    }
}
