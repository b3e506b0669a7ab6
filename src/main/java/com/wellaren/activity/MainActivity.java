/*
 * Hosts the account screen for the configured forum module with the lowest id, and fills a side
 * drawer with one line per module. The drawer is rebuilt at creation, each time it opens and after
 * a return from sign-in or sign-up, because the signed-in user can change while the drawer is
 * closed. Colours, modules and accounts all come from the shared ApplicationContext, so onCreate
 * fetches it before anything else uses it.
 */
package com.wellaren.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.handball.training.and.skills.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.context.ConfigManager;
import com.wellaren.forum.account.ForumAccountFragment;
import com.wellaren.model.forum.ForumAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: the account screen of the first configured forum module, and a drawer listing the
 * modules, the forum entry showing the signed-in user.
 */
public class MainActivity extends AppCompatActivity {
    private ApplicationContext context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = (ApplicationContext) getApplicationContext();
        // The configured string goes straight to Color.parseColor, so it must be a form that
        // method accepts, such as "#FFEB3B".
        getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(Color.parseColor(context.configManager.config.ActionBarBgColor)));
        ((DrawerLayout) findViewById(R.id.drawer_layout)).addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                refreshDrawer();
            }
        });
        refreshDrawer();
        // Only on a first start. After recreation the fragment manager restores the account
        // fragment itself, and a fresh one here would replace the restored one and load again.
        if (savedInstanceState == null) {
            showAccount();
        }
    }

    private void showAccount() {
        Bundle arguments = new Bundle();
        // Modules sit in a TreeMap, so the first key is the smallest id: module 2 comes before
        // module 10. At least one module must be configured, else next() throws
        // NoSuchElementException.
        arguments.putLong("ARG_MODULE_ID", context.configManager.config.modules.keySet().iterator().next());
        ForumAccountFragment fragment = new ForumAccountFragment();
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    public void refreshDrawer() {
        List<String> entries = new ArrayList<>();
        for (ConfigManager.Module module : context.configManager.config.modules.values()) {
            ForumAccount account = context.forumManager.getForumAccount(module.id);
            // getForumAccount creates an empty, signed-out account for a module not seen yet, so
            // every module gets an entry: "Forum: alice" when signed in, "Forum" otherwise.
            entries.add(account.isSignedIn() ? module.title + ": " + account.user.userName : module.title);
        }
        ((ListView) findViewById(R.id.drawer)).setAdapter(
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entries));
    }

    /**
     * Back from the sign-in (3) or sign-up (7) screen, the account screen loads anew.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, so a cancelled screen also reloads, and the account
        // screen always matches what was stored.
        if (requestCode == 3 || requestCode == 7) {
            showAccount();
            refreshDrawer();
        }
    }
}
