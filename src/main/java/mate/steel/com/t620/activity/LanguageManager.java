/*
 * Keeps a fixed list of selectable locales, stores the chosen entry's id in the private
 * SharedPreferences file "LanguageSP", and writes the matching locale into resource
 * configurations. install registers an activity tracker, opens the preferences and applies the
 * saved choice. setLanguage can also finish every tracked activity and relaunch the start
 * activity. The "follow system" entry is shared state: applyCurrentLanguage and
 * onConfigurationChanged replace its locale, and updateResources then reads the saved id to pick
 * the locale to apply. The preferences must be opened, by install or a method that calls
 * LanguageSpHelper.init, before a language is read or saved.
 */
package mate.steel.com.t620.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;

import mate.steel.com.t620.R;

public class LanguageManager {
    private static final String TAG = "LanguageManager";

    /**
     * Selectable languages. A saved id is turned back into an index here on every read, so the
     * position of an entry is never persisted.
     */
    public static ArrayList<LanguageBean> languages = new ArrayList<LanguageBean>();

    /**
     * Its locale is the default at class load and is later replaced by saveLocale. The static
     * block overwrites its identification, so the id stays the same when the locale changes.
     */
    private static final LanguageBean followSystemLanguage = new LanguageBean(R.string.string_language_follow, Locale.getDefault());
    /**
     * The same object as followSystemLanguage, so with nothing saved the lookup falls back to its
     * fixed id, which is index 0.
     */
    private static final LanguageBean defaultLanguage = followSystemLanguage;
    /**
     * Set by install and used when setLanguage relaunches with finishAll, so that path needs
     * install to have run first.
     */
    private static Class<? extends Activity> activityClass;
    private static ActivityTracker lifecycleCallbacks;

    static {
        // The "follow system" entry gets a fixed id so it survives changes of the system locale.
        followSystemLanguage.identification = "LanguageFllowSys".hashCode();
        languages.add(followSystemLanguage);
        // Each id comes from the locale's hashCode. If two entries had equal locales, both would
        // share one id and a lookup would always return the first.
        languages.add(new LanguageBean(R.string.descri_language_vi, new Locale("vi")));
        languages.add(new LanguageBean(R.string.descri_language_en, Locale.ENGLISH));
        languages.add(new LanguageBean(R.string.descri_language_zh, Locale.SIMPLIFIED_CHINESE));
    }

    /**
     * The order matters: the tracker must exist before setLanguage can finish activities, and the
     * preferences must be open before the saved id is read. The returned context is the one
     * updateResources has reconfigured.
     */
    public static Context install(Application application, Class<? extends Activity> activityClass) {
        LanguageManager.activityClass = activityClass;
        lifecycleCallbacks = new ActivityTracker();
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);

        LanguageSpHelper.init(application);

        Context languageContext = applySavedLanguage(application.getApplicationContext());
        return updateResources(languageContext);
    }

    public static Context applySavedLanguage(Context context) {
        LanguageSpHelper.init(context);
        // Because getSavedLanguageId falls back to the follow-system id, this is 0 when nothing is
        // stored and -1 only when the stored id matches no entry.
        int savedIndex = getSavedLanguageIndex();
        if (savedIndex != -1) {
            // Passes false so that startup only applies the locale and never restarts activities.
            return setLanguage(context, languages.get(savedIndex), false);
        }

        return context;
    }

    // With finishAll set, every open activity is finished and the start activity is relaunched.
    public static Context setLanguage(Context context, LanguageBean language, boolean finishAll) {
        // A null language returns the context unchanged, and nothing is saved.
        if (null == language) {
            return context;
        }

        Locale locale = language.getLocale();
        // A null locale skips the update, the save and the relaunch.
        if (locale != null) {
            Resources resources = context.getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            Configuration configuration = resources.getConfiguration();

            if (configuration.locale != locale) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    context = updateConfigurationLocale(context, language, configuration);
                } else {
                    configuration.locale = locale;
                    resources.updateConfiguration(configuration, dm);
                }
                // The id is saved only inside this branch, so it is written only when the locale
                // check above found a difference.
                LanguageSpHelper.saveInt(LanguageSpHelper.LANGUAGE_ID, language.getIdentification());
            }
            if (finishAll) {
                // The application resources are updated before the relaunch so that the new
                // activity reads the new locale.
                updateResources(context.getApplicationContext());
                lifecycleCallbacks.finishAll();
                Intent intent = new Intent(context, activityClass);
                // CLEAR_TASK with NEW_TASK starts activityClass as the root of a new task.
                // NEW_TASK also lets a non-activity context start it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }

        return context;
    }

    /**
     * Takes the locale now in the context's configuration as the follow-system locale, then
     * reapplies the saved choice to that context.
     */
    public static Context applyCurrentLanguage(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        Locale newLocale = configuration.locale;
        saveLocale(newLocale);
        return updateResources(context);
    }

    public static Context onConfigurationChanged(Application application, Configuration newConfig) {
        // Records the locale of the new system configuration first, so that a saved follow-system
        // choice resolves to it in updateResources.
        saveLocale(newConfig.locale);
        return updateResources(application);
    }

    private static void saveLocale(Locale locale) {
        // Changes only the locale. The identification stays fixed, so a saved follow-system choice
        // still matches.
        followSystemLanguage.mLocale = locale;
    }

    /**
     * Applies the saved choice, not the current configuration. For example, if English is saved,
     * English is applied even after the system locale changes. On API 24 and above it also sets
     * the default LocaleList and the JVM default locale.
     */
    private static Context updateResources(Context context) {
        LanguageSpHelper.init(context);
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();

        Locale locale = getCurrentLocale();
        configuration.locale = locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);

            context.createConfigurationContext(configuration);
            Locale.setDefault(locale);
        }

        resources.updateConfiguration(configuration, dm);
        return context;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context updateConfigurationLocale(Context context, LanguageBean selectedLanguage, Configuration configuration) {
        Locale locale = selectedLanguage.getLocale();
        configuration.locale = locale;
        configuration.setLocale(locale);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
            Locale.setDefault(locale);
        }
        context.createConfigurationContext(configuration);
        Resources resources = context.getResources();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    public static int getSavedLanguageIndex() {
        int savedId = getSavedLanguageId();
        return indexOfIdentification(savedId);
    }

    /**
     * A linear search that returns the first entry with the id, skipping null entries, or -1 when
     * none matches.
     */
    private static int indexOfIdentification(int identification) {
        for (int i = 0; i < languages.size(); i++) {
            LanguageBean language = languages.get(i);
            if (language != null && language.getIdentification() == identification) {
                return i;
            }
        }
        return -1;
    }

    private static int getSavedLanguageId() {
        return LanguageSpHelper.getInt(LanguageSpHelper.LANGUAGE_ID, defaultLanguage.getIdentification());
    }

    /**
     * When the stored id matches no entry, the follow-system locale is used.
     */
    public static Locale getCurrentLocale() {
        int index = getSavedLanguageIndex();
        if (index != -1) {
            return languages.get(index).getLocale();
        }
        return defaultLanguage.getLocale();
    }

    public static class LanguageBean {
        private Locale mLocale;
        private int titleId;
        private int identification;

        /**
         * The id comes from locale.hashCode(), so a null locale throws NullPointerException here.
         */
        public LanguageBean(int titleResId, Locale locale) {
            this.mLocale = locale;
            this.titleId = titleResId;
            this.identification = this.mLocale.hashCode();
        }

        public Locale getLocale() {
            return mLocale;
        }

        public int getTitleId() {
            return titleId;
        }

        public int getIdentification() {
            return identification;
        }

        @Override
        public String toString() {
            return "LanguageBean{" +
                    "identification=" + identification +
                    ", titleId=" + titleId +
                    ", mLocale=" + mLocale +
                    '}';
        }
    }

    /**
     * Holds every activity that has been created and not yet destroyed, keyed by its hashCode, so
     * that finishAll can reach them.
     */
    private static class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        private int activityCount = 0;
        private HashMap<Integer, Activity> activities = new HashMap<>();

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activityCount++;
            activities.put(activity.hashCode(), activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activityCount--;
            activities.remove(activity.hashCode());
        }

        /**
         * finish only asks each activity to close. Entries leave the map later, when
         * onActivityDestroyed runs.
         */
        protected void finishAll() {
            Collection<Activity> list = activities.values();
            if (list != null) {
                for (Activity activity : list) {
                    if (activity != null) {
                        activity.finish();
                    }
                }
            }
        }
    }

    /**
     * Opens the preferences lazily with double-checked locking on LOCK, so the first context
     * passed in is the one used. edit, saveInt and getInt throw NullPointerException if init has
     * not run.
     */
    private static class LanguageSpHelper {
        private static final String LOCK = "a$c";
        private static SharedPreferences preferences;
        static final String LANGUAGE_ID = "LANGUAGE_ID";

        static void init(Context context) {
            if (null == preferences) {
                synchronized (LOCK) {
                    if (null == preferences) {
                        preferences = context.getSharedPreferences("LanguageSP", Context.MODE_PRIVATE);
                    }
                }
            }
        }

        private static SharedPreferences.Editor edit() {
            return preferences.edit();
        }

        static void saveInt(String key, int value) {
            SharedPreferences.Editor editor = edit();
            editor.putInt(key, value);
            // commit writes synchronously, so the id is stored before setLanguage goes on to
            // relaunch.
            editor.commit();
        }

        static int getInt(String key, int defValue) {
            return preferences.getInt(key, defValue);
        }
    }
}
