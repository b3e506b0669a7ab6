/*
 * Collects a name and a password and writes them to Preferences under the module passed as
 * ARG_MODULE_ID, then finishes with RESULT_OK. No forum request is made here; signing in happens
 * in the caller's reload.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.handball.training.and.skills.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.model.forum.ForumAccount;

/**
 * Takes a user name and a password and stores them for the module; the account screen's load
 * then signs in with them.
 */
public class ForumSignInActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });
    }

    private void signIn() {
        String userName = ((EditText) findViewById(R.id.user_name)).getText().toString();
        String password = ((EditText) findViewById(R.id.password)).getText().toString();
        // Both fields are required. With either empty, a toast explains, nothing is stored and the
        // screen stays open.
        if (userName.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.fill_in_both, Toast.LENGTH_LONG).show();
            return;
        }
        ApplicationContext context = (ApplicationContext) getApplicationContext();
        // Without the extra the id falls back to 0, and getForumAccount answers that with a new
        // account for module 0.
        ForumAccount account = context.forumManager.getForumAccount(getIntent().getLongExtra("ARG_MODULE_ID", 0));
        context.preferences.setForumUserName(account, userName);
        context.preferences.setForumPassword(account, password);
        // The result is set before finish so that the caller receives RESULT_OK. MainActivity
        // reloads for request code 3 whatever the result.
        setResult(RESULT_OK);
        finish();
    }
}
