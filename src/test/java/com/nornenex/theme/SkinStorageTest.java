package com.nornenex.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nornenex.app.webservice.Entity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkinStorageTest {

    @Test
    public void chosenSkinIsKeptAndClearingReturnsToTheBuiltInOne() {
        SkinStorage storage = SkinStorage.getInstance(RuntimeEnvironment.getApplication());
        Entity.Skin pink = new Entity.Skin();
        pink.Name = "粉色";
        pink.EnglishName = "pink.apk";
        pink.Level = 1;
        pink.Enable = true;
        pink.SkinColor = "F7A1C4";
        pink.SkinVersion = "1.1";
        pink.ApkVersion = "4.72";
        storage.saveSkin(pink);

        Entity.Skin loaded = storage.loadSkin();
        assertEquals("粉色", loaded.Name);
        assertEquals("pink.apk", loaded.EnglishName);
        assertEquals("F7A1C4", storage.getSkinColor());
        assertTrue(loaded.Enable);

        storage.clearSkin("pink.apk");
        assertEquals("xxsy", storage.loadSkin().Name);
        assertEquals("ffffff", storage.getSkinColor());
    }
}
