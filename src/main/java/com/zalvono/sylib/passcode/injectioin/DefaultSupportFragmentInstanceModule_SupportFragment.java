/*
 * Registers an injector factory for Fragment with Dagger Android: a subcomponent whose builder is
 * bound into the injector factory map under the Fragment class key.
 */
package com.zalvono.sylib.passcode.injectioin;

import androidx.fragment.app.Fragment;

import dagger.Binds;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.android.support.FragmentKey;
import dagger.multibindings.IntoMap;

@Module(subcomponents = DefaultSupportFragmentInstanceModule_SupportFragment.FragmentSubcomponent.class)
public abstract class DefaultSupportFragmentInstanceModule_SupportFragment {
    /**
     * Private constructor: the class only carries Dagger declarations.
     */
    private DefaultSupportFragmentInstanceModule_SupportFragment() {}
    /**
     * Binding the builder into the map lets Fragment injection find this factory by its class key.
     */
    @Binds
    @IntoMap
    @FragmentKey(Fragment.class)
    @SuppressWarnings("WeakerAccess")
    abstract AndroidInjector.Factory<? extends Fragment> bindAndroidInjectorFactory(FragmentSubcomponent.Builder builder);

    /**
     * Its builder creates the AndroidInjector that injects a Fragment.
     */
    @Subcomponent
    public interface FragmentSubcomponent extends AndroidInjector<Fragment> {
        @Subcomponent.Builder
        abstract class Builder extends AndroidInjector.Builder<Fragment> { }
    }
}
