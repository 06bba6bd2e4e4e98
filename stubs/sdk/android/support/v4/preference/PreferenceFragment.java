// Stand-in name for the served preferencefragment 0.1.2 library's PreferenceFragment, which does all the work.
package android.support.v4.preference;

public abstract class PreferenceFragment extends com.github.machinarius.preferencefragment.PreferenceFragment {
}
