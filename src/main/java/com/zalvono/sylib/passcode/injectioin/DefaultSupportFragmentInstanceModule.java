/*
 * Declares a Dagger module whose ContributesAndroidInjector method has Dagger create an injector
 * subcomponent for Fragment.
 */
package com.zalvono.sylib.passcode.injectioin;

import androidx.fragment.app.Fragment;

import dagger.Module;
import dagger.android.ContributesAndroidInjector;

@Module
public abstract class DefaultSupportFragmentInstanceModule {
    @SuppressWarnings("unused")
    @ContributesAndroidInjector
    abstract Fragment supportFragment();
}
