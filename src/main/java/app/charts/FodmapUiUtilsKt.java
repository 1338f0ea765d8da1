/*
 * Static helpers that map FODMAP type ids to colors, icons, scale factors, subtitle strings and
 * display names, and that add or remove fragments. Type ids 1 to 4 and 6 to 8 name single FODMAPs,
 * while -10 to -7 are the carryover keys for fructose, lactose, sorbitol and inulin. toFodmapId
 * and toProblemId translate between the two schemes for those four types.
 */
package app.charts;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.prirovo.pressdemo.R;

import java.util.List;

public final class FodmapUiUtilsKt {
    /**
     * Ids without their own color, including 0 and the negative keys, get the meal color.
     */
    public static final int colorForType(int fodmapId) {
        switch (fodmapId) {
            case 1:
                return R.color.fructose;
            case 2:
                return R.color.lactose;
            case 3:
                return R.color.sorbitol;
            case 4:
                return R.color.inulin;
            case 7:
                return R.color.fos;
            case 8:
                return R.color.gos;
            case 6:
                return R.color.mannitol;
            default:
                return R.color.mealPrimary;
        }
    }

    /**
     * Returns a boxed Integer so ids 6, 7 and 8 can yield null, meaning no icon, and callers must
     * check for it. Any other unlisted id gets the meal icon.
     */
    public static final Integer iconForType(int fodmapId) {
        switch (fodmapId) {
            case 1:
                return R.drawable.ic_fructose_revised;
            case 2:
                return R.drawable.ic_lactose_revised;
            case 3:
                return R.drawable.ic_sorbitol_revised;
            case 4:
                return R.drawable.ic_inulin_revised;
            case 6:
            case 7:
            case 8:
                return null;
            default:
                return R.drawable.ic_meal;
        }
    }

    /**
     * Adds the fragment on top of the container rather than replacing what is there, and records
     * the transaction on the back stack so Back removes it again.
     */
    public static final void replaceFragment(
            Fragment fragment,
            int containerId,
            String fragmentTag,
            FragmentManager fragmentManager
    ) {
        final FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(containerId, fragment, fragmentTag);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * In one transaction, removes every attached fragment whose id equals containerId, which for a
     * fragment added to a container is that container's view id. The transaction is committed even
     * when nothing matched.
     */
    public static final void removeFragmentsById(
            int containerId,
            FragmentManager fragmentManager
    ) {
        final FragmentTransaction ft = fragmentManager.beginTransaction();

        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment fragment: fragments) {
            if (fragment != null && fragment.getId() == containerId) {
                ft.remove(fragment);
            }
        }
        ft.commit();
    }

    /**
     * Sorbitol, inulin, mannitol, FOS and GOS ids scale by 2.5; fructose, lactose and every other
     * id scale by 1.
     */
    public static final float scaleFactor(int fodmapId) {
        switch (fodmapId) {
            case 4:
            case 7:
            case 8:
            case 6:
            case 3:
                return 2.5f;
            default:
                return 1f;
        }
    }

    /**
     * Only ids 1 to 4 have a carryover key; every other id becomes -6, which typeName shows as
     * "All".
     */
    public static final int toFodmapId(int fermId) {
        switch (fermId) {
            case 1:
                return -10; // fructose
            case 2:
                return -9; // lactose
            case 3:
                return -8; // sorbitol
            case 4:
                return -7; // inulin
            default:
                return -6; // undefined
        }
    }

    /**
     * Reverses toFodmapId for -10 to -7; any other value, including -6, is returned unchanged.
     */
    public static final int toProblemId(int fermId) {
        switch (fermId) {
            case -10:
                return 1; // fructose
            case -9:
                return 2; // lactose
            case -8:
                return 3; // sorbitol
            case -7:
                return 4; // inulin
            default:
                return fermId;
        }
    }

    /**
     * Only ids 1 to 4 have a subtitle; every other id falls back to the custom_body_test string.
     */
    public static final int subtitleRes(int fodmapId) {
        int subtitleRes = R.string.custom_body_test;
        switch (fodmapId) {
            case 1:
                subtitleRes = R.string.choose_fodmap_fructose_subtitle;
                break;
            case 2:
                subtitleRes = R.string.choose_fodmap_lactose_subtitle;
                break;
            case 3:
                subtitleRes = R.string.choose_fodmap_sorbitol_subtitle;
                break;
            case 4:
                subtitleRes = R.string.choose_fodmap_inulin_subtitle;
                break;
        }
        return subtitleRes;
    }

    /**
     * Accepts both id schemes, so -10 and 1 both give "Fructose", and unknown ids give "All".
     */
    public static final String typeName(int type) {
        String name;
        switch (type) {
            case -10:
                name = "Fructose";
                break;
            case -9:
                name = "Lactose";
                break;
            case -8:
                name = "Sorbitol";
                break;
            case -7:
                name = "Inulin";
                break;
            case 1:
                name = "Fructose";
                break;
            case 2:
                name = "Lactose";
                break;
            case 3:
                name = "Sorbitol";
                break;
            case 4:
                name = "Inulin";
                break;
            case 6:
                name = "Mannitol";
                break;
            case 7:
                name = "FOS";
                break;
            case 8:
                name = "GOS";
                break;
            default:
                name = "All";
        }
        return name;
    }
}
