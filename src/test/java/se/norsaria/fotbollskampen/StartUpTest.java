package se.norsaria.fotbollskampen;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.Host;

public class StartUpTest extends AppRun {

    @Test
    public void withoutStoredTokenTheStartScreenOpens() {
        assertTrue(Host.launch() instanceof StartActivity);
    }

    @Test
    public void withStoredTokenTheMainScreenOpens() {
        newPlayerLoggedIn(unique("start"));
        Host.launch();
        assertTrue(Host.until(() -> Host.current instanceof MainActivity));
    }
}
