package dev.bellefen.palmtop;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Lets the web side open the team space in TeamSpaceActivity.
 */
@CapacitorPlugin(name = "TeamSpace")
public class TeamSpacePlugin extends Plugin {

    /**
     * Starts TeamSpaceActivity, optionally with a language and, in debug
     * builds, a dev page, and resolves with { opened: true }.
     */
    @PluginMethod
    public void open(PluginCall call) {
        Intent i = new Intent(getContext(), TeamSpaceActivity.class);
        // Only plain language tags are passed on.
        String lang = call.getString("lang", "");
        // Lowercase only: "de" or "pt-br" pass, "pt-BR" or "" are dropped. "en" passes, but the
        // activity adds nothing for it.
        if (null != lang && lang.matches("[a-z]{2}(-[a-z]{2,4})?"))
            i.putExtra("lang", lang);
        // Debug builds only; the activity checks the address itself.
        String dev = call.getString("dev", null);
        // Release builds drop it here, and the activity ignores it there as well.
        if (null != dev
                && 0 != (getContext().getApplicationInfo().flags
                    & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE))
            i.putExtra("dev", dev);
        getActivity().startActivity(i);
        // Resolves once the activity is started, not when the page has loaded.
        call.resolve(new JSObject().put("opened", true));
    }
}
