/*
 * Application entry point handing startup to TinkerApplication, which loads ReadApplicationLike by
 * its class name.
 */
package com.nornenex.app;

import com.tencent.tinker.loader.app.TinkerApplication;

/**
 * application loader通过该代理类加载application like
 * <p/>
 * 第二个构造参数是代理类的路径字符串, 注意一定不要写错.
 */
public class ReadApplication extends TinkerApplication {

    public ReadApplication() {
        super(7,
                "com.nornenex.app.ReadApplicationLike");
    }
}
