package com.pelledor.lib.alcoholf2;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void launches() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertNotNull(a.findViewById(R.id.txttestp));
        System.out.println("app=" + a.getApplication().getClass());
    }
}
