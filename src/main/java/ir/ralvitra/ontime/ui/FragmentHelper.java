/*
 * Swaps fragments into the single container R.id.fragmentLayout through one shared instance. Each
 * getInstance call rebinds it to the given activity's support fragment manager, so later calls act
 * on whichever activity called last. addToStack treats the four tab roots as stack resets and
 * other screens as back-stack entries, and only it records currentFragment; add always resets the
 * stack.
 */
package ir.ralvitra.ontime.ui;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.ui.fragment.DashboardFragment;
import ir.ralvitra.ontime.ui.fragment.MapFragment;
import ir.ralvitra.ontime.ui.fragment.OptionsFragment;
import ir.ralvitra.ontime.ui.fragment.ServicesFragment;

public class FragmentHelper {


    private static FragmentHelper instance;
    private FragmentManager fragmentManager;


    private Fragment currentFragment;


    /**
     * The context must be an AppCompatActivity, since it is cast to reach the fragment manager.
     */
    public static FragmentHelper getInstance(Context context) {
        if (instance == null)
            instance = new FragmentHelper();
        instance.InitFragmentManager(context);
        return instance;
    }

    private void InitFragmentManager(Context context) {
        fragmentManager = ((AppCompatActivity)context).getSupportFragmentManager();
    }


    public void addToStack(Fragment fragment) {

        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            // Tab root fragments replace the content without being put on the back stack, which is
            // emptied first: popped later, its entries would bring their screens back over the root
            if (fragment instanceof DashboardFragment
                    || fragment instanceof MapFragment
                    || fragment instanceof ServicesFragment
                    || fragment instanceof OptionsFragment) {
                // popBackStack throws once the manager has saved its state, so the clear is
                // skipped then and only the replace is committed.
                if (!fragmentManager.isStateSaved())
                    fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                transaction.replace(R.id.fragmentLayout,fragment);
            }
            else
                transaction.replace(R.id.fragmentLayout,fragment).addToBackStack(null);
            // Allows the commit after state is saved; such a change can be lost if the activity is
            // later restored.
            transaction.commitAllowingStateLoss();

            currentFragment = fragment;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unlike addToStack, it leaves currentFragment unchanged, so getCurrentFragment still returns
     * the last fragment shown through addToStack.
     */
    public void add(Fragment fragment) {

            if (!fragmentManager.isStateSaved()) // as for tab roots
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.fragmentLayout,fragment);

            transaction.commitAllowingStateLoss();


    }

    /**
     * Detaching and reattaching in one transaction rebuilds the fragment's view; plain commit,
     * unlike the other methods here, throws if state is already saved.
     */
    public void refresh(Fragment fragment)
    {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.detach(fragment);
            transaction.attach(fragment);
            transaction.commit();
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }



}
