/*
 * Static helpers that read boolean and string flags from the app's manifest meta-data, probe other
 * installed packages for their meta-data, measure screen heights, and copy bundled assets to
 * internal, shared-preferences or external storage. Every meta-data reader follows one pattern:
 * fetch ApplicationInfo with GET_META_DATA, read one key, and fall back to a default when the
 * package is missing or declares no meta-data. getKeyMapContext calls isLetv first, so the package
 * probes run in a fixed order. The class keeps no state of its own; getRealHeight also publishes
 * its result as a system property.
 */
package com.gallero.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.Window;
import android.view.WindowManager;

import com.gallero.main.XuMainEntryActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

public class XuUtil {

	/**
	 * Sets the window flag named FLAG_NEEDS_MENU_KEY, looked up by reflection so the call still
	 * works where the constant is absent. A missing field is ignored silently and an unreadable
	 * one is only logged; in both cases the window is left unchanged.
	 */
	public static void showVirtualMenu(Activity ac) {
		try {
			// getInt(null) reads a static field; the value is a bit flag that addFlags ORs into
			// the window's existing flags.
			int addFlags = WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY").getInt(null);
			ac.getWindow().addFlags(addFlags);
		} catch (NoSuchFieldException e) {
		} catch (IllegalAccessException e) {
			XuDebug.debug("MainActivity", "Could not access FLAG_NEEDS_MENU_KEY in addLegacyOverflowButton()");
		}
	}

    /**
     * Probes three packages in a fixed order and returns true as soon as one declares its boolean
     * flag as true. Each later probe runs only while the result is still false. A package that is
     * not installed throws NameNotFoundException. One that declares no meta-data leaves metaData
     * null, and the resulting NullPointerException is caught. Both cases count as false and move
     * on to the next package.
     */
    public static boolean isLetv(Context context) {
        boolean boo = false;
        try {
            // CONTEXT_IGNORE_SECURITY allows a context to be built for another app's package; only
            // its manifest information is read here.
            Context packageContext = context.createPackageContext("com.stv.tvos.gamecenter",Context.CONTEXT_IGNORE_SECURITY);
            if(packageContext != null) {
                ApplicationInfo info = packageContext.getPackageManager().getApplicationInfo(packageContext.getPackageName(), PackageManager.GET_META_DATA);
                if(info != null) {
                    // The default of false makes a meta-data bundle that lacks this key count as
                    // false.
                    boo = info.metaData.getBoolean("LETV_DEV", false);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NullPointerException e) {
        }

        // Second probe, reached only if the first package was absent, had no meta-data, or had its
        // flag false.
        if(!boo) {
            try {
                Context packageContext = context.createPackageContext("com.letv.tvos.gamecenter",Context.CONTEXT_IGNORE_SECURITY);
                if(packageContext != null) {
                    ApplicationInfo info = packageContext.getPackageManager().getApplicationInfo(packageContext.getPackageName(), PackageManager.GET_META_DATA);
                    if(info != null) {
                        boo = info.metaData.getBoolean("LETV_DEV", false);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
            } catch (NullPointerException e) {
            }
        }


        // Last probe, following the same rules as the two before it.
        if(!boo) {
            try {
                Context packageContext = context.createPackageContext("com.xu.xutvgame",Context.CONTEXT_IGNORE_SECURITY);
                if(packageContext != null) {
                    ApplicationInfo info = packageContext.getPackageManager().getApplicationInfo(packageContext.getPackageName(), PackageManager.GET_META_DATA);
                    if(info != null) {
                        boo = info.metaData.getBoolean("LETV_DEV", false);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
            } catch (NullPointerException e) {
            }
        }


        return boo;
    }

    /**
     * Reads ORIGINAL from this app's own manifest. A missing key, missing meta-data or a failed
     * lookup all give false.
     */
    public static boolean isOriginal(Context context) {
        boolean boo = false;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if(info != null) {
                boo = info.metaData.getBoolean("ORIGINAL");
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NullPointerException e) {
        }


        return boo;
    }
	
	/**
	 * Unlike most readers here, this one defaults to true, so only an explicit false for
	 * XU_SHOW_TITAL_MENU turns it off. A manifest with no meta-data at all also leaves true,
	 * through the caught NullPointerException.
	 */
	public static boolean showTitalMenu(Context context) {
		boolean boo = true;
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if(info != null) {
				boo = info.metaData.getBoolean("XU_SHOW_TITAL_MENU", true);
			}
		} catch (PackageManager.NameNotFoundException e) {
		} catch (NullPointerException e) {
		}


		return boo;
	}

    /**
     * Returns a package context for key mapping. It returns null whenever isLetv is true.
     * Otherwise it returns the first of two packages that can be opened, tried in order. Either
     * package can opt out by declaring XU_TRANSLATE_KEY false, which returns null at once without
     * trying the second package.
     */
    public static Context getKeyMapContext(Context context) {
        boolean boo2 = true;
        Context result = null;

        if(!isLetv(context)) {
            try {
                // If this package opens but declares no meta-data, the caught NullPointerException
                // leaves result set, so this package is still returned.
                result = context.createPackageContext("com.xu.xutvgame", Context.CONTEXT_IGNORE_SECURITY);
                if (result != null) {
                    ApplicationInfo info = result.getPackageManager().getApplicationInfo(result.getPackageName(), PackageManager.GET_META_DATA);
                    if (info != null) {
                        boo2 = info.metaData.getBoolean("XU_TRANSLATE_KEY", true);
                        if(!boo2) {
                            return null;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
            } catch (NullPointerException e) {
            }

            // The second package is tried only when the first could not be opened at all; a first
            // package that opened keeps precedence.
            if(result == null) {
                try {
                    result = context.createPackageContext("ralvelia.ugamestore", Context.CONTEXT_IGNORE_SECURITY);
                    if (result != null) {
                        ApplicationInfo info = result.getPackageManager().getApplicationInfo(result.getPackageName(), PackageManager.GET_META_DATA);
                        if (info != null) {
                            boo2 = info.metaData.getBoolean("XU_TRANSLATE_KEY", true);
                            if(!boo2) {
                                return null;
                            }
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                } catch (NullPointerException e) {
                }
            }


            if(!boo2) {
                result = null;
            }
        } else {
            result = null;
        }
        return result;
    }

	/**
	 * True only when this app's TEA_GAME_CHANNEL meta-data string equals the fixed value below
	 * exactly, case-sensitive. A missing key, missing meta-data or any other value gives false.
	 */
	public static boolean isCIBN(Context context) {
		String tMark = null;
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if(info != null) {
				tMark = info.metaData.getString("TEA_GAME_CHANNEL");
			}
		} catch (PackageManager.NameNotFoundException e) {
		} catch (NullPointerException e) {
		}
		// tMark stays null when the key is absent or not stored as a string, so this check keeps
		// equals from being called on null.
		if(tMark != null) {
			return tMark.equals("XIAO_YOU");
		}
		return false;
	}

    /**
     * Reads IDLE_KEY_VALUE. The result is false unless the manifest declares it true, and every
     * lookup failure also gives false.
     */
    public static boolean getIdleKeyValue(Context context) {
        boolean tMark = false;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if(info != null) {
                tMark = info.metaData.getBoolean("IDLE_KEY_VALUE", false);
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NullPointerException e) {
        }
        return tMark;
    }

    /**
     * Reads APP_NEED_FORCE_BACK with the same false default and the same silent fallbacks as the
     * readers around it.
     */
    public static boolean needForceBack(Context context) {
        boolean tMark = false;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if(info != null) {
                tMark = info.metaData.getBoolean("APP_NEED_FORCE_BACK", false);
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NullPointerException e) {
        }
        return tMark;
    }

    /**
     * True only when XU_NO_LOGO is declared true; an absent key, absent meta-data or a failed
     * lookup give false.
     */
    public static boolean noLogo(Context context) {
        boolean tMark = false;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if(info != null) {
                tMark = info.metaData.getBoolean("XU_NO_LOGO", false);
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NullPointerException e) {
        }
        return tMark;
    }

    /**
     * Reads XU_GAMEPAD_PAIR and falls back to false in the same way as the other readers.
     */
    public static boolean needPair(Context context) {
        boolean tMark = false;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if(info != null) {
                tMark = info.metaData.getBoolean("XU_GAMEPAD_PAIR", false);
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NullPointerException e) {
        }
        return tMark;
    }

    /**
     * Reads XU_SEND_NEW_KEY. The result is false unless the manifest declares it true.
     */
    public static boolean isSendNewKey(Context context) {
        boolean tMark = false;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if(info != null) {
                tMark = info.metaData.getBoolean("XU_SEND_NEW_KEY", false);
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NullPointerException e) {
        }
        return tMark;
    }

    /**
     * Reads IS_TOPWAY with a false default; a NameNotFoundException for the app's own package is
     * caught and also gives false.
     */
    public static boolean isTopWay(Context context) {
        boolean tMark = false;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if(info != null) {
                tMark = info.metaData.getBoolean("IS_TOPWAY", false);
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NullPointerException e) {
        }
        return tMark;
    }

    /**
     * Reads XU_EXTENSION and falls back to false on any failure.
     */
    public static boolean isExtension(Context context) {
        boolean tMark = false;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if(info != null) {
                tMark = info.metaData.getBoolean("XU_EXTENSION", false);
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NullPointerException e) {
        }
        return tMark;
    }

    /**
     * Reads XU_HATEFOUR. The result is false unless the manifest declares it true.
     */
    public static boolean isHatEqualsFour(Context context) {
        boolean tMark = false;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if(info != null) {
                tMark = info.metaData.getBoolean("XU_HATEFOUR", false);
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NullPointerException e) {
        }
        return tMark;
    }

    /**
     * Returns the inverse of XU_NO_NAVIGATIONBAR; true when absent.
     */
    public static boolean hasNavigationBar(Context context) {
        // Starts true, so a failed lookup or a manifest with no meta-data also reports a
        // navigation bar. Only an explicit XU_NO_NAVIGATIONBAR=true turns the result to false.
        boolean tMark = true;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if(info != null) {
                tMark = !info.metaData.getBoolean("XU_NO_NAVIGATIONBAR", false);
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NullPointerException e) {
        }
        return tMark;
    }

	/**
	 * The two defaults here differ. With meta-data present but no XU_QUIT_MODE_KILL key, the
	 * result is true. A manifest with no meta-data at all, or a failed lookup, leaves the initial
	 * false.
	 */
	public static boolean isKillQuit(Context context) {
		boolean tMark = false;
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if(info != null) {
				tMark = info.metaData.getBoolean("XU_QUIT_MODE_KILL", true);
			}
		} catch (PackageManager.NameNotFoundException e) {
		} catch (NullPointerException e) {
		}
		return tMark;
	}

	/**
	 * Reads XU_USE_LOCAL_CONFIG. Every failure path gives false.
	 */
	public static boolean isUseLocalConfig(Context context) {
		boolean tMark = false;
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if(info != null) {
				tMark = info.metaData.getBoolean("XU_USE_LOCAL_CONFIG", false);
			}
		} catch (PackageManager.NameNotFoundException e) {
		} catch (NullPointerException e) {
		}
		return tMark;
	}
	/**
	 * Adds the platform navigation-bar height to pHeight when the framework resource
	 * config_showNavigationBar is true. For example, a pHeight of 1080 with a 48-pixel bar gives
	 * 1128. The result is also stored as the system property xu_real_h, as a decimal string, so it
	 * can be read back with System.getProperty.
	 */
	public static int getRealHeight(Context context, Window pWindow, int pHeight) {
		int h = pHeight;
		try {
			// getIdentifier returns 0 when the framework resource is missing. getBoolean(0) then
			// throws Resources.NotFoundException, which is caught and leaves h equal to pHeight.
			int id = context.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
			boolean hasNavBar = context.getResources().getBoolean(id);
			if (hasNavBar) {
				int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
				h = pHeight + context.getResources().getDimensionPixelSize(resourceId);
			}
		} catch (Resources.NotFoundException e) {
		}
		// Runs on both paths, so the property always holds the same value this call returns.
		System.setProperty("xu_real_h", "" + h);
		return h;
	}
	
	/**
	 * 获取状态栏高度
	 */
	public static int getStatusBarHeight(Context context){
		// Reads the internal status_bar_height resource id by reflection on
		// com.android.internal.R$dimen, then converts it to pixels. Any failure, from a missing
		// class or field to a missing resource, is printed and leaves 0.
		int statusBarHeight = 0;
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			// field.get needs a receiver object, so an instance of the class is created for it.
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			// The field holds an int resource id; toString followed by parseInt turns the boxed
			// value back into an int.
			int x = Integer.parseInt(field.get(obj).toString());
			statusBarHeight = context.getResources().getDimensionPixelSize(x);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return statusBarHeight;
	}

    /**
     * Returns a Dialog whose show() is overridden to do nothing, so callers can build it and call
     * show without any window appearing. All other Dialog methods keep their normal behavior.
     */
    public static Dialog getDialog(Context ctx) {
        return new Dialog(ctx){
            @Override
            public void show() {
                // Do nothing
            }
        };
    }

    /**
     * Starts XuMainEntryActivity with the boolean extra just_quit set to true.
     */
    public static void startXuMain(Context ctx) {
        Intent in = new Intent(ctx, XuMainEntryActivity.class);
        in.putExtra("just_quit", true);
        ctx.startActivity(in);
    }

    /**
     * Copies the asset named files into the app's internal files directory, under dir when dir is
     * non-null, and keeps the asset name as the file name. An existing file is kept unless recopy
     * is true. Only dir is created, so an asset name that contains subfolders needs those folders
     * to exist already.
     */
    public static void copyFileToData(Context ctx, String files, String dir,boolean recopy) {
        File cacheFile = null;
        if(dir != null) {
            String filePathDir = ctx.getFilesDir().getAbsolutePath()+File.separator+dir;
            File destFiledir = new File(filePathDir);
            // mkdirs returns false when the folder already exists, and its result is ignored. A
            // real failure shows up later as FileNotFoundException when the output stream opens.
            destFiledir.mkdirs();
            String filePath = filePathDir+File.separator+files;
            cacheFile = new File(filePath);
        }
        else {
            String filePath = ctx.getFilesDir().getAbsolutePath()+File.separator+files;
            cacheFile = new File(filePath);
        }

        // Either condition triggers a full copy, and opening the FileOutputStream truncates any
        // existing file first.
        if(!cacheFile.exists() || recopy) {
            // Try-with-resources closes both streams even when the copy throws. The asset is
            // opened first, so a missing asset throws before any output file is created.
            try (InputStream stream = ctx.getAssets().open(files);
                    FileOutputStream fos = new FileOutputStream(cacheFile)) {
                // Copies in 1 KB chunks. read returns -1 only at end of stream, and each write
                // uses len, so a short last chunk of, say, 300 bytes writes just those 300 bytes.
                byte[] buffer = new byte[1024];
                int len = stream.read(buffer);
                while(len != -1) {
                    fos.write(buffer,0,len);
                    len = stream.read(buffer);
                }

                fos.flush();
            }catch(FileNotFoundException ex) {
                // This branch must stay before the IOException one, because FileNotFoundException
                // is its subclass. It only logs, and nothing is deleted here.
                ex.printStackTrace();
            }catch(IOException ex) {
                ex.printStackTrace();
                // A copy that failed midway is removed, so the next call copies again.
                cacheFile.delete();
            }
        }
    }

/**
 * Uses the same copy rules as copyFileToData, but the target is the shared_prefs folder under a
 * hard-coded /data/data/ plus package-name path, the folder where the platform keeps
 * SharedPreferences XML files. There is no dir argument, and the folder is always created first.
 */
public static void copyFileToShare(Context ctx, String files, boolean recopy) {
        File cacheFile = null;
        String filePathDir = "/data/data/"+ctx.getPackageName()+File.separator+"shared_prefs";
        File destFiledir = new File(filePathDir);
        destFiledir.mkdirs();
        String filePath = filePathDir+File.separator+files;
        cacheFile = new File(filePath);

        // As in copyFileToData, an existing file is overwritten only when recopy is true.
        if(!cacheFile.exists() || recopy) {
            try (InputStream stream = ctx.getAssets().open(files);
                    FileOutputStream fos = new FileOutputStream(cacheFile)) {
                byte[] buffer = new byte[1024];
                int len = stream.read(buffer);
                while(len != -1) {
                    fos.write(buffer,0,len);
                    len = stream.read(buffer);
                }

                fos.flush();
            }catch(FileNotFoundException ex) {
                // Only logs, and leaves any existing target as it was.
                ex.printStackTrace();
            }catch(IOException ex) {
                ex.printStackTrace();
                // A copy that failed midway is removed, so the next call copies again.
                cacheFile.delete();
            }
        }
    }

    /**
     * Copies to the app-specific external files directory, but only when the external storage
     * state is MEDIA_MOUNTED; otherwise the call does nothing. Building the path, skipping a file
     * that is already present and honoring recopy all work as in copyFileToData.
     */
    public static void copyFileToExternal(Context ctx, String files, String dir,boolean recopy) {
        if( android.os.Environment.getExternalStorageState()
                .equals(android.os.Environment.MEDIA_MOUNTED) )
        {
            File cacheFile = null;
            if(dir != null) {
                // getExternalFilesDir(null) gives the app's own root on external storage. If it
                // returns null, getAbsolutePath throws and the exception leaves this method.
                String filePathDir = ctx.getExternalFilesDir(null).getAbsolutePath()+File.separator+dir;
                File destFiledir = new File(filePathDir);
                destFiledir.mkdirs();
                String filePath = filePathDir+File.separator+files;
                cacheFile = new File(filePath);
            }
            else {
                String filePath = ctx.getExternalFilesDir(null).getAbsolutePath()+File.separator+files;
                cacheFile = new File(filePath);
            }

            // The same skip-or-overwrite rule as the internal copy, applied to the external file.
            if(!cacheFile.exists() || recopy) {
                try (InputStream stream = ctx.getAssets().open(files);
                        FileOutputStream fos = new FileOutputStream(cacheFile)) {
                    byte[] buffer = new byte[1024];
                    int len = stream.read(buffer);
                    while(len != -1) {
                        fos.write(buffer,0,len);
                        len = stream.read(buffer);
                    }

                    fos.flush();
                }catch(FileNotFoundException ex) {
                    ex.printStackTrace();
                }catch(IOException ex) {
                    ex.printStackTrace();
                    // A copy that failed midway is removed, so the next call copies again.
                    cacheFile.delete();
                }
            }
        }
    }

    /**
     * Works like copyFileToExternal, except the target is the root of shared external storage from
     * getExternalStorageDirectory rather than the app-specific folder. The copied file therefore
     * sits outside the app's own directories and is not removed with the app.
     */
    public static void copyExternal(Context ctx, String files, String dir,boolean recopy) {
        if( android.os.Environment.getExternalStorageState()
                .equals(android.os.Environment.MEDIA_MOUNTED) )
        {
            File cacheFile = null;
            if(dir != null) {
                // For this directory, toString on the File yields its path, which plays the same
                // role as getAbsolutePath in the other copy methods.
                String filePathDir = android.os.Environment
                        .getExternalStorageDirectory().toString()+File.separator+dir;
                File destFiledir = new File(filePathDir);
                destFiledir.mkdirs();
                String filePath = filePathDir+File.separator+files;
                cacheFile = new File(filePath);
            }
            else {
                String filePath = android.os.Environment
                        .getExternalStorageDirectory().toString()+File.separator+files;
                cacheFile = new File(filePath);
            }

            // A file already present at the shared location is left alone unless recopy is true.
            if(!cacheFile.exists() || recopy) {
                try (InputStream stream = ctx.getAssets().open(files);
                        FileOutputStream fos = new FileOutputStream(cacheFile)) {
                    byte[] buffer = new byte[1024];
                    int len = stream.read(buffer);
                    while(len != -1) {
                        fos.write(buffer,0,len);
                        len = stream.read(buffer);
                    }

                    fos.flush();
                }catch(FileNotFoundException ex) {
                    ex.printStackTrace();
                }catch(IOException ex) {
                    ex.printStackTrace();
                    // A copy that failed midway is removed, so the next call copies again.
                    cacheFile.delete();
                }
            }
        }
    }

}
