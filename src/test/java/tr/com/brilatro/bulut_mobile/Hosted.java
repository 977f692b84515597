package tr.com.brilatro.bulut_mobile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import example.Host;

/** The app under its host for each test: MainActivity, the stand-ins and WorkManager. */
@RunWith(RobolectricTestRunner.class)
public abstract class Hosted {
    /**
     * Gives each test fresh folders that are deleted afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    protected Host host;

    @Before
    public void startHost() throws Exception {
        host = new Host();
    }

    @After
    public void stopHost() {
        // Runs after every test, passed or failed.
        host.cloud.stop();
    }
}
