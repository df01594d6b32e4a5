/*
 * Resolves resource ids at run time from a name and a resource type through
 * Resources.getIdentifier, with one method per type: string, drawable, color, layout, anim, id,
 * dimen and style. Each method searches sPackageName when it is set and otherwise the calling
 * context's own package. The static block sets sPackageName to null, so every lookup uses
 * ctx.getPackageName().
 */
package com.gallero.util;

import android.content.Context;

public class XuResUtil {

    /**
     * When non-null, this is the package every getter searches; null selects the package of the
     * context passed in.
     */
    public static final String sPackageName;
    static {
        sPackageName = null;
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists, so callers must check
     * for 0 before using the id. For example, a misspelled name gives 0, and passing 0 to
     * getString would throw Resources.NotFoundException. The name is the bare entry name, as in
     * "app_name" for R.string.app_name.
     */
    public static int getStringID(Context ctx,String name)          {
        if(sPackageName == null) {
            return ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
        }
        return ctx.getResources().getIdentifier(name, "string", sPackageName);
    }

    public static int getDrawableID(Context ctx,String name)
    {
        if(sPackageName == null) {
            return ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
        }
        return ctx.getResources().getIdentifier(name, "drawable", sPackageName);
    }

    public static int getColorID(Context ctx,String name)
    {
        if(sPackageName == null) {
            return ctx.getResources().getIdentifier(name, "color", ctx.getPackageName());
        }
        return ctx.getResources().getIdentifier(name, "color", sPackageName);
    }

    public static int getLayoutID(Context ctx,String name)
    {
        if(sPackageName == null) {
            return ctx.getResources().getIdentifier(name, "layout", ctx.getPackageName());
        }
        return ctx.getResources().getIdentifier(name, "layout", sPackageName);
    }

    public static int getAnimID(Context ctx,String name)
    {
        if(sPackageName == null) {
            return ctx.getResources().getIdentifier(name, "anim", ctx.getPackageName());
        }
        return ctx.getResources().getIdentifier(name, "anim", sPackageName);
    }

    public static int getID(Context ctx,String name)
    {
        if(sPackageName == null) {
            return ctx.getResources().getIdentifier(name, "id", ctx.getPackageName());
        }
        return ctx.getResources().getIdentifier(name, "id", sPackageName);
    }

    public static int getDimID(Context ctx,String name)
    {
        if(sPackageName == null) {
            return ctx.getResources().getIdentifier(name, "dimen", ctx.getPackageName());
        }
        return ctx.getResources().getIdentifier(name, "dimen", sPackageName);
    }

    public static int getStyleID(Context ctx, String name) {
        if(sPackageName == null) {
            return ctx.getResources().getIdentifier(name, "style", ctx.getPackageName());
        }
        return ctx.getResources().getIdentifier(name, "style", sPackageName);
    }
}
