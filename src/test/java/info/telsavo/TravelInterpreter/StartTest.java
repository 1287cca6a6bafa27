package info.telsavo.TravelInterpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void startWithIllustrationsOpensLanguageList() throws Exception {
        withIllustrations();
        startMain();
        assertNotNull(main.getActionBar());
        waitFor(() -> fragment("FragmentLangAll") != null);
        assertEquals("Languages", title());
    }
}
