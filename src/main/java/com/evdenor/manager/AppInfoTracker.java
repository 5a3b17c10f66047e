/*
 * Supplies the categories stored in preferences as a request parameter for registration. init
 * stores the context and opens the preference store, getCategories collects every key starting
 * with "category." minus that prefix, and buildCategoryMap joins them with commas under key "c"
 * for REGISTER requests only.
 */
package com.evdenor.manager;

import android.content.Context;
import android.text.TextUtils;

import dl.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

enum AppInfoTracker implements RequestParamsProvider {
    INSTANCE;

    private Context context;
    private Preferences preferenceStore;

    /**
     * Returns null when init has not run or no categories are stored; stored keys category.news
     * and category.sports give {c=news,sports}, in whichever order the keys were read.
     */
    private Map<String, String> buildCategoryMap() {
        if (context == null) {
            Logger.warn("PIOCatM gRC " + "Context missing.. call init");
            return null;
        }
        List<String> categories = getCategories();
        if (categories != null) {
            Map<String, String> categoryParams = new HashMap<>();
            StringBuilder categoryBuilder = new StringBuilder();
            for (String category : categories) {
                categoryBuilder.append(category).append(",");
            }
            // Drops the trailing comma left by the loop; the size check keeps deleteCharAt from
            // running with index -1 on an empty builder.
            if (categories.size() > 0) {
                categoryBuilder.deleteCharAt(categoryBuilder.length() - 1);
            }
            String categoryFinal = categoryBuilder.toString();
            if (!TextUtils.isEmpty(categoryFinal)) {
                categoryParams.put("c", categoryFinal);
                return categoryParams;
            }
        }
        return null;
    }

    @Override
    public Map<String, String> getContextData(RequestType requestType) {
        switch (requestType) {
            case REGISTER:
                return buildCategoryMap();
            default:
                return null;
        }
    }

    /**
     * Needs init first, since preferenceStore is only assigned there; stored values are ignored
     * and only key names count.
     */
    public List<String> getCategories() {
        Map<String, ?> prefsContents = preferenceStore.getAll();
        List<String> categoryList = new ArrayList<>();
        for (String key : prefsContents.keySet()) {
            String PREFIX_ATTRIBUTE_CATEGORY = "category.";
            if (key.startsWith(PREFIX_ATTRIBUTE_CATEGORY)) {
                categoryList.add(key.substring(PREFIX_ATTRIBUTE_CATEGORY.length()));
            }
        }
        return categoryList;
    }

    public void init(Context c) {
        this.context = c;
        preferenceStore = new Preferences(c);
    }
}
