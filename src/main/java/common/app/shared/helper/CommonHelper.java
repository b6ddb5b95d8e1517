package common.app.shared.helper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralrelin.digitokiql.iql.navigation_drawer.model.HeaderModel;
import com.ralrelin.digitokiql.iql.navigation_drawer.ui.NavigationListView;

public class CommonHelper {

    /**
     * Adds one header row to the drawer being built and returns it, so calls can be nested.
     */
    public static NavigationListView addHeader(String title, int drawableRes, NavigationListView builder) {
        // addHeaderModel returns the same builder, so the result can be passed straight into the
        // next call.
        return builder.addHeaderModel(new HeaderModel(title, drawableRes));
    }

    /**
     * True when the key holds exactly the given string.
     */
    public static boolean valueEquals(JsonObject json, String key, String value) {
        JsonElement element = json.get(key);
        // A missing key, JSON null, an object or an array gives false. Numbers and booleans
        // compare by their text, so 1 matches "1". value must not be null.
        return element != null && element.isJsonPrimitive() && value.equals(element.getAsString());
    }
}
