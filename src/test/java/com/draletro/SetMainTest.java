/*
 * Saves a module name, a light name and a scene name through SetMain, with comm.FunctionSel
 * choosing the kind of each save. It then checks SetMain's refresh button and the names page 1 of
 * MainActivity shows.
 */
package com.draletro;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SetMain keeps the names of modules, lights and scenes; page 1 shows them. */
@RunWith(RobolectricTestRunner.class)
public class SetMainTest {
    @Rule
    public AppRig rig = new AppRig();

    private SetMain save(int functionSel, String first, String second, String name) {
        // comm.FunctionSel is static and set before the screen starts. It stays 2 after the third
        // save, so the screen started later loads scene names without setting it again.
        comm.FunctionSel = functionSel;
        SetMain screen = rig.start(SetMain.class);
        AppRig.setText(screen, R.id.etSet1, first);
        AppRig.setText(screen, R.id.etSet2, second);
        AppRig.setText(screen, R.id.etSet3, name);
        AppRig.click(screen, R.id.bnSetSave);
        return screen;
    }

    @Test
    public void savesModuleLightAndSceneNamesAndPage1ShowsThem() {
        MainActivity main = rig.startWithGateway();
        save(0, "1", "", "客厅");
        save(1, "1", "2", "吊灯");
        save(2, "3", "", "回家");

        SetMain scenes = rig.start(SetMain.class);
        AppRig.setText(scenes, R.id.etSet1, "3");
        AppRig.click(scenes, R.id.bnSetRefresh);
        // Refresh loads the name stored for scene 3 back into etSet3.
        assertEquals("回家", AppRig.text(scenes, R.id.etSet3));
        assertEquals(0, AppRig.stillOpen("com.draletro.SetMain.DbGetName"));

        AppRig.click(main, R.id.btn_IDadd);
        // Stepping the module up and back down lands on module 1 again, and page 1 then shows its
        // names.
        AppRig.click(main, R.id.btn_IDsub);
        assertEquals("模块 客厅", AppRig.text(main, R.id.etIDAddr));
        assertEquals("灯2:  吊灯", AppRig.text(main, R.id.tv2));
        // Light 1 has no saved name, so only its label and the two spaces show.
        assertEquals("灯1:  ", AppRig.text(main, R.id.tv1));
    }
}
