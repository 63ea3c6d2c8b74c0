/*
 * Stand-in for dagger-android-support's FragmentKey in its AndroidX form, which the committed
 * generated module (sylib/passcode/injectioin) names. No release on Maven Central has it: up to 2.19
 * FragmentKey keys support-library Fragments, and later releases dropped it for ClassKey.
 */
package dagger.android.support;

import androidx.fragment.app.Fragment;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

import dagger.MapKey;

@MapKey
@Documented
@Target(ElementType.METHOD)
public @interface FragmentKey {
    Class<? extends Fragment> value();
}
