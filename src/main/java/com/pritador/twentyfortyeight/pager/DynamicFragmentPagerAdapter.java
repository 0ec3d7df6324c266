package com.pritador.twentyfortyeight.pager;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pritador.twentyfortyeight.MainPageFragment;
import com.pritador.twentyfortyeight.R;

import java.util.List;

/**
 * Pager adapter whose pages each hold one or more games. Fragments created for a different number
 * of games per page are removed when the adapter is constructed.
 */
public class DynamicFragmentPagerAdapter extends PagerAdapter {

    /** The number of pages in the {@link PagerAdapter}. */
    private final int pageCount;

    /**
     * The number of game names that should be used in the construction of a single {@link
     * ParentFragment}.
     */
    private final int gamesPerPage;

    private final FragmentManager fragmentManager;
    private final List<String> gameNames;

    private FragmentTransaction currentTransaction = null;
    private Fragment currentPrimaryItem = null;

    public DynamicFragmentPagerAdapter(
            FragmentManager fm, List<String> gameNames, int gamesPerPage, int oldGamesPerPage) {
        this.fragmentManager = fm;
        this.gameNames = gameNames;
        this.gamesPerPage = gamesPerPage;
        // There is always one page more than the full pages. 5 games at 2 per page gives 2 + 1 = 3
        // pages, and 4 games also gives 3, with the last page then holding only coming soon. A
        // gamesPerPage of 0 throws ArithmeticException.
        this.pageCount = gameNames.size() / gamesPerPage + 1;

        // Tags carry the games-per-page count, so a changed layout leaves fragments under the old
        // tags. Those fragments are gathered here.
        if (gamesPerPage != oldGamesPerPage) {
            FragmentTransaction ft = fm.beginTransaction();
            // size + 1 indices cover every page the old layout could have had. One game per page
            // gives the most pages, which is size + 1.
            for (int i = 0; i < gameNames.size() + 1; i++) {
                String fragmentName = makeFragmentName(oldGamesPerPage, i);
                Fragment fragment = fm.findFragmentByTag(fragmentName);
                if (fragment != null) {
                    ft.remove(fragment);
                }
            }
            if (!ft.isEmpty()) {
                ft.commit();
                fm.executePendingTransactions();
            }
        }
    }

    /**
     * Tags such as "com.pritador.twentyfortyeight:switcher:2:0" include the games per page,
     * so two layouts never share a fragment.
     */
    private static String makeFragmentName(int gamesPerPage, int index) {
        return "com.pritador.twentyfortyeight:switcher:"
                + gamesPerPage
                + ":"
                + index;
    }

    /** Returns a fragment corresponding to one of the pages of the {@link ViewPager}. */
    public Fragment getItem(int position) {
        // This is the extra last page. If the games divide evenly, it shows only coming soon.
        // Otherwise it shows the last game plus a null second slot, which ParentFragment fills
        // with a ComingSoonFragment.
        if (position == pageCount - 1) {
            if (gameNames.size() % gamesPerPage == 0) {
                return new ComingSoonFragment();
            } else {
                String[] pageGameNames = new String[2];
                pageGameNames[0] = gameNames.get(gameNames.size() - 1);
                pageGameNames[1] = null;
                return ParentFragment.newInstance(pageGameNames);
            }
        } else {
            // Page p holds names p * gamesPerPage through p * gamesPerPage + gamesPerPage - 1. At
            // 2 per page, page 1 holds names 2 and 3.
            String[] pageGameNames = new String[gamesPerPage];
            for (int i = 0; i < gamesPerPage; i++) {
                pageGameNames[i] = gameNames.get(position * gamesPerPage + i);
            }
            return ParentFragment.newInstance(pageGameNames);
        }
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // One transaction is opened lazily and shared by every instantiate and destroy call until
        // finishUpdate(ViewGroup) ends it.
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }

        // Do we already have this fragment?
        String name = makeFragmentName(gamesPerPage, position);
        Fragment fragment = fragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            currentTransaction.attach(fragment);
        } else {
            fragment = getItem(position);
            currentTransaction.add(container.getId(), fragment, makeFragmentName(gamesPerPage, position));
        }
        // Only a fragment that is not the primary item gets the false flags. setPrimaryItem(ViewGroup, int,
        // Object) sets them true for the primary one.
        if (fragment != currentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    /** Takes the fragment of a page out of the pending transaction's views. */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }
        currentTransaction.detach((Fragment) object);
    }

    /** Nothing to prepare before an update. */
    @Override
    public void startUpdate(ViewGroup container) {
    }

    /** Makes the fragment of the current page the only visible one. */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // The old primary is cleared before the new one is set, so at most one fragment carries
        // the true flags.
        if (fragment != currentPrimaryItem) {
            if (currentPrimaryItem != null) {
                currentPrimaryItem.setMenuVisibility(false);
                currentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            currentPrimaryItem = fragment;
        }
    }

    /** Commits the pending transaction at the end of an update. */
    @Override
    public void finishUpdate(ViewGroup container) {
        if (currentTransaction != null) {
            currentTransaction.commitAllowingStateLoss();
            // Cleared so the next update opens a fresh transaction.
            currentTransaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        // No adapter state is kept; pages are found again through their tags.
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    public static class ParentFragment extends Fragment {

        private static final String KEY_GAME_NAMES = "key_game_names";

        public static ParentFragment newInstance(String[] gameNames) {
            ParentFragment f = new ParentFragment();
            Bundle args = new Bundle();
            args.putStringArray(KEY_GAME_NAMES, gameNames);
            f.setArguments(args);
            return f;
        }

        private String[] pageGameNames;

        public ParentFragment() {}

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            pageGameNames = getArguments().getStringArray(KEY_GAME_NAMES);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // One name inflates the single-card layout, and any other length inflates the
            // double-card one.
            return pageGameNames.length == 1
                    ? inflater.inflate(R.layout.layout_single_card, container, false)
                    : inflater.inflate(R.layout.layout_double_card, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // A re-attached or restored page still holds its children, which get their views
            // back on their own, so they are added only once.
            if (getChildFragmentManager().findFragmentById(R.id.container_0) != null) {
                return;
            }
            // Only 1 or 2 names are supported. A null second name becomes a ComingSoonFragment.
            if (pageGameNames.length == 1) {
                Fragment fragment = MainPageFragment.newInstance(pageGameNames[0]);
                getChildFragmentManager().beginTransaction()
                        .add(R.id.container_0, fragment)
                        .commit();
            } else if (pageGameNames.length == 2) {
                Fragment frag0 = MainPageFragment.newInstance(pageGameNames[0]);
                Fragment frag1 =
                        pageGameNames[1] == null
                                ? new ComingSoonFragment()
                                : MainPageFragment.newInstance(pageGameNames[1]);
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.add(R.id.container_0, frag0);
                ft.add(R.id.container_1, frag1).commit();
            } else {
                throw new RuntimeException("only 1 or 2 fragments per page is supported");
            }
        }
    }

    public static class ComingSoonFragment extends Fragment {
        public ComingSoonFragment() {}

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.layout_coming_soon, container, false);
        }
    }
}
