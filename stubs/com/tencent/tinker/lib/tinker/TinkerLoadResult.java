/* Stand-in for the Tencent Tinker SDK (not served by any registry): the result of loading a
 * patch. No patch is ever loaded, so it holds no package config. */
package com.tencent.tinker.lib.tinker;

import java.util.HashMap;
import java.util.Map;

public class TinkerLoadResult {

    /** Values from a loaded patch's package config; stays empty, since no patch is loaded. */
    private final Map<String, String> packageConfig = new HashMap<String, String>();

    /** The named value of the loaded patch's package config, or null. */
    public String getPackageConfigByName(String name) {
        return packageConfig.get(name);
    }
}
