/*
 * Callback through which a menu reports a selected section by its ID.
 */
package pt.aldalor.thesam.vuforia.VideoPlayback.ui.SampleAppMenu;

public interface SampleAppMenuInterface
{

    boolean menuProcess(int sectionID);
    
}
