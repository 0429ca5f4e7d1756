/*
 * Loads an uninstalled APK at a given path as a separate Resources object, from which its colors
 * and drawables can be read. loadSkin does the work on an AsyncTask: the background step reads the
 * archive's package name into packageName, adds the path to a new AssetManager by reflection, and
 * builds Resources with the app's display metrics and configuration. onPostExecute stores the
 * result, or null on any failure, in resources and then calls onSuccess or onFailure. onStart
 * fires before the background work and onCancel on cancellation.
 */
package com.nornenex.theme;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.nornenex.account.Logger;

import java.lang.reflect.Method;

public class SkinLoader {
    static private final Logger.LogConfig logConfig=new Logger.LogConfig(){

        @Override
        public int logLevel() {
            return 0;
        }

        @Override
        public String tag() {
            return SkinLoader.class.getSimpleName();
        }
    };

    /**
     * Created on the first getInstance call; later calls ignore their context argument and keep
     * the first one.
     */
    private static SkinLoader instance;
    private Context context;

    /**
     * Replaced by every finished load, so a failed load sets it back to null; packageName is
     * written on the background thread and can change even when the load then fails.
     */
    public Resources resources;
    public String packageName;


    private SkinLoader(Context context) {
        super();
        this.context = context;
    }

    public static SkinLoader getInstance(Context context) {

        if(instance == null) {
            instance = new SkinLoader(context);
        }

        return instance;
    }

    /**
     * 回调接口
     */
    public interface Callback {
        /**
         * Default no-op, so implementers need only the three outcome callbacks.
         */
        public default void onStart() {
        }

        public void onSuccess();

        public void onFailure();

        public void onCancel();

    }


    /**
     * 加载外部资源
     *
     * @param skinPackagePath  外部资源包路径
     * @param listener  回调接口
     */
    public void loadSkin(String skinPackagePath, final Callback listener) {

        // 异步加载外部资源
        new AsyncTask<Object, Integer, Object>() {

            // 在后台线程加载外部资源
            @Override
            protected Object doInBackground(Object... params) {
                return loadResources(params);
            }

            // Expects exactly one argument, the path given to execute. Any other count returns
            // null, and so does an unreadable archive, since a null packageInfo makes the next
            // step throw, or a reflection failure.
            protected Resources loadResources(Object[] params) {

                try {

                    // 检查 参数
                    if (params.length != 1) {
                        return null;
                    }

                    String skinPackagePath = params[0].toString();

                    // 获取 未经安装的apk 的 包信息
                    PackageInfo packageInfo =  context.getPackageManager().getPackageArchiveInfo(skinPackagePath, PackageManager.GET_ACTIVITIES);
                    packageName = packageInfo.packageName;

                    // 反射创建 AssetManager
                    AssetManager assetManager = AssetManager.class.newInstance();
                    // addAssetPath is not public API, so it is looked up and invoked by
                    // reflection.
                    Method addAssetPath = assetManager.getClass().getMethod("addAssetPath", String.class);

                    // 执行 addAssetPath 方法加载 资源
                    addAssetPath.invoke(assetManager, skinPackagePath);

                    // 根据当前资源属性创建 外部Resource对象，后面就可以通过这个对象  getColor getDrawable等方式 获取外部资源了
                    Resources superRes = context.getResources();
                    Resources skinResource = new Resources(assetManager, superRes.getDisplayMetrics(), superRes.getConfiguration());

                    Logger.info(logConfig, "doInBackground: SkinResource:"+skinResource);

                    return skinResource;

                } catch (Exception e) {
                    return null;
                }

            }


            @Override
            protected void onPreExecute() {
                if (null != listener) {
                    listener.onStart();
                }
            }

            @Override
            protected void onCancelled() {
                if (listener != null) {
                    listener.onCancel();
                }
            }

            @Override
            protected void onPostExecute(Object skinResource) {
                // Runs on the main thread after the background step, so the field assignment and
                // callbacks happen there.
                resources = (Resources) skinResource;

                Logger.info(logConfig, "onPostExecute: mResources:"+resources);

                if (listener != null) {

                    if (null != resources) {
                        listener.onSuccess();
                    } else {
                        listener.onFailure();
                    }

                }
            }

        }.execute(skinPackagePath);
    }

}
