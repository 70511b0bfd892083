package com.rensanix.carpool;

import android.content.Intent;
import android.os.Bundle;

public class DebugTool {
    // FIXME : it occurs to me that there are cases where we don't really need this much
    // information coming back; the 'extras' should be more than enough for most cases
    public static void logIntent(Intent intent, StringBuilder sb) {
        sb.append("\n");
        sb.append(String.format("     action     = [ %s ]\n", intent.getAction()));
        if ( intent.getData() != null) {
            sb.append(String.format("     data       = [ %s ]\n", intent.getData().toString()));
        }
        if ( intent.getCategories() != null ) {
            for ( String cat : intent.getCategories() ) {
                sb.append(String.format("     category   = [ %s ]\n", cat));
            }
        }
        sb.append(String.format("     type       = [ %s ]\n", intent.getType()));
        if ( intent.getComponent() != null) {
            sb.append(String.format("     component  = [ %s ]\n", intent.getComponent().toString()));
        }
        if ( intent.getExtras() != null ) {
            Bundle b = intent.getExtras();
            DebugTool.logBundle(b, sb);
        }
    }

    /**
     * b must not be null. Each value goes through String.valueOf, so a null value prints as
     * "null".
     */
    public static void logBundle(Bundle b, StringBuilder sb) {
        sb.append(String.format("     extras     = [ %s ]\n", b.toString()));
        for ( String key : b.keySet() ) {
            sb.append(String.format("                = [ %s : %s ]\n", key, String.valueOf(b.get(key))));
        }
    }
}
