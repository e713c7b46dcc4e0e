/*
 * Hosts the login and registration screens as fragments in one container and swaps them when
 * either fragment calls back through its listener interface. The "show_register" intent extra
 * picks the first screen. The back stack then decides whether back, from the toolbar arrow or the
 * system, returns to login or closes the activity.
 */
package com.belrelin.caiwang.activity.auth;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belrelin.caiwang.R;
import com.belrelin.caiwang.fragment.LoginFragment;
import com.belrelin.caiwang.fragment.RegisterFragment;

public class AuthActivity extends AppCompatActivity
        implements LoginFragment.OnLoginFragmentListener,
        RegisterFragment.OnRegisterFragmentListener {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        boolean showRegister = getIntent().getBooleanExtra("show_register", false);

        // On recreation the fragment manager restores the existing fragment itself, so adding one
        // here would stack a second copy.
        if (savedInstanceState == null) {
            if (showRegister) {
                loadFragment(new RegisterFragment(), false);
            } else {
                loadFragment(new LoginFragment(), false);
            }
        }
    }

    private void loadFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    public void onSwitchToRegister() {
        // Added to the back stack so that back returns to the login screen instead of closing the
        // activity.
        loadFragment(new RegisterFragment(), true);
    }

    @Override
    public void onSwitchToLogin() {
        // Pops any register entry first so the stack is empty again, and back from the new login
        // screen then finishes the activity.
        getSupportFragmentManager().popBackStack();
        loadFragment(new LoginFragment(), false);
    }

    @Override
    public void onBackPressed() {
        // Only transactions added with addToBackStack count here, so the first fragment never
        // does, and with zero entries back closes the screen.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }
}
