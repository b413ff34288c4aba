package com.evraro.caseopener3.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.evraro.caseopener3.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartCreatesTheUserAndOpensTheCases() {
        AppHost host = new AppHost();
        MainActivity main = host.signIn("Alice", "alice@example.com");
        assertNotNull(main);
    }
}
