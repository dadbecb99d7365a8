/*
 * Holds the values recorded for one view under string keys, plus a list of targets.
 */
package transition;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

public final class TransitionValues {
    public final HashMap values;
    public final ArrayList targets;
    public final View view;

    public TransitionValues(final View view) {
        this.values = new HashMap();
        this.targets = new ArrayList();
        this.view = view;
    }

    @Override
    public final boolean equals(final Object obj) {
        // Equality uses view identity and map contents; targets are ignored, as they are in
        // hashCode.
        return obj instanceof TransitionValues && this.view == ((TransitionValues)obj).view && this.values.equals(((TransitionValues)obj).values);
    }

    @Override
    public final int hashCode() {
        // Throws on a null view; equal objects hash alike because both parts come from the fields
        // that equals compares.
        return this.values.hashCode() + this.view.hashCode() * 31;
    }

    @Override
    public final String toString() {
        String str = "TransitionValues@" + Integer.toHexString(this.hashCode()) + ":\n";
        str += "    view = " + this.view + "\n    values:";
        // Keys are cast to String, so a non-String key throws ClassCastException.
        for(Object keyObject: this.values.keySet()) {
            String key = (String)keyObject;
            str += "    " + key + ": " + this.values.get(key) + "\n";
        }
        return str;
    }
}
