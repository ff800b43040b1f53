package net.obralio.commander

/** The app as the tests run it (robolectric.properties): the stand-ins go in before the app starts. */
class TestCommanderApp : CommanderApp() {
    override fun onCreate() {
        installStandIns()
        super.onCreate()
    }
}
