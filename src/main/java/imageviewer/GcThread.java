package imageviewer;

/**Runs pending object finalization in a background thread*/
class GcThread extends Thread
{
    final ImageViewer viewer;

    GcThread(ImageViewer viewer, String name)
    {
        super(name);
        this.viewer = viewer;
    }

    public void run()
    {
        System.runFinalization();
    }
}
