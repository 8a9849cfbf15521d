/*
 * Robolectric tests that drive the medication home-screen widget through MedicationWidgetProvider.
 * Each test writes a whole JSON state string into the store's shared preferences with save, places
 * a widget with the shadow AppWidgetManager, and reads texts, visibilities and drawables off the
 * rendered view. Clicks go through performClick and then an idle of the main looper, so the
 * provider's intents run before the state or the next started activity is read back. Every date
 * comes from the device calendar, so check keys such as "date|a::t1" always follow today.
 */
package com.vellalio.medcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        // Set up before each test so that createWidget and getViewFor work on this test's
        // application.
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    /**
     * Adds offset days to the local date; Calendar.add rolls across month and year ends. Locale.US
     * keeps the digits ASCII so the strings match the state's date keys.
     */
    static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    /**
     * Each plan starts enabled with an empty endDate, interval 2 and no weekdays. Tests override
     * fields by chaining put on the result, since put returns the same object.
     */
    static JSONObject plan(String id, String name, String schedule, String start, String... times) throws Exception {
        JSONArray list = new JSONArray();
        // Time ids are 1-based and follow argument order, so the first time of plan "a" becomes
        // task "a::t1".
        for (int i = 0; i < times.length; i++) list.put(new JSONObject().put("id", "t" + (i + 1)).put("time", times[i]).put("dose", "1片"));
        return new JSONObject().put("id", id).put("name", name).put("enabled", true).put("startDate", start).put("endDate", "")
                .put("schedule", schedule).put("interval", 2).put("weekdays", new JSONArray()).put("times", list);
    }

    /**
     * Replaces the whole stored state with empty checks and no rewards key, so any rewards seen
     * later were written by the provider. commit is synchronous, so the next place() reads this
     * state.
     */
    private void save(JSONObject... plans) throws Exception {
        JSONObject pets = new JSONObject().put("activePetId", "pet-1").put("collection", new JSONArray()
                .put(new JSONObject().put("id", "pet-1").put("species", "orange-cat").put("name", "橘宝").put("foodEarned", 0)));
        NativeStoreBridge.preferences(app).edit().putString("state", new JSONObject().put("plans", new JSONArray(Arrays.asList(plans)))
                .put("checks", new JSONObject()).put("pets", pets).toString()).commit();
    }

    /**
     * Creates a new widget on each call, so the view reflects the state stored at that moment.
     */
    private View place() {
        return widgets.getViewFor(widgets.createWidget(MedicationWidgetProvider.class, R.layout.widget_medication));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void drawsToday() throws Exception {
        // Nothing is saved yet, so the widget renders the empty-day texts.
        View empty = place();
        assertEquals("0 / 0", text(empty, R.id.widget_progress));
        assertEquals("今天没有用药安排", text(empty, R.id.widget_remaining));
        // Four tasks in total: plan a lists 20:00 before 08:00, and both plans have 08:00.
        save(plan("a", "钙片", "daily", day(0), "20:00", "08:00"), plan("b", "阿司匹林", "daily", day(0), "08:00", "12:00"));
        View root = place();
        assertEquals("0 / 4", text(root, R.id.widget_progress));
        assertEquals("还剩 4 项待完成", text(root, R.id.widget_remaining));
        // Rows are ordered by time, and the 08:00 tie keeps plan a first. Row 2 is the aspirin at
        // 08:00 and row 3 the one at 12:00. Calcium at 20:00 is left over, so with three rows the
        // more line counts 1.
        assertEquals("钙片", text(root, R.id.widget_name_1));
        assertEquals("08:00 · 1片", text(root, R.id.widget_meta_2));
        assertEquals("12:00 · 1片", text(root, R.id.widget_meta_3));
        assertEquals("另有 1 项，打开应用查看", text(root, R.id.widget_more));
    }

    /** Moves the trial's start, which the first canUse stored, eight days back. */
    static void expireTrial(Application app) {
        // 86_400_000 is milliseconds per day, so the start moves 8×24 hours before now.
        app.getSharedPreferences("medcheck_license", 0).edit().putLong("trialStart", System.currentTimeMillis() - 8L * 86_400_000).commit();
    }

    private JSONObject state() throws Exception {
        return new JSONObject(NativeStoreBridge.preferences(app).getString("state", ""));
    }

    /**
     * Returns the next started activity or null. Each call takes one entry off Robolectric's
     * queue.
     */
    private Intent clickAndNextActivity(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void checkOffRewardsOnceAndShowsThePetHouse() throws Exception {
        save(plan("a", "钙片", "daily", day(0), "08:00"));
        int id = widgets.createWidget(MedicationWidgetProvider.class, R.layout.widget_medication);
        // The first row holds a::t1, the only task today.
        clickAndNextActivity(widgets.getViewFor(id), R.id.widget_check_1);
        JSONObject state = state();
        assertTrue(state.getJSONObject("checks").getBoolean(day(0) + "|a::t1"));
        // One check adds one food both to the rewards total and to the active pet.
        assertEquals(1, state.getJSONObject("rewards").getInt("foodTotal"));
        assertEquals(1, state.getJSONObject("pets").getJSONArray("collection").getJSONObject(0).getInt("foodEarned"));
        // The view is read again because the provider redraws it. With all of today's tasks done,
        // the house replaces the task panel.
        View house = widgets.getViewFor(id);
        assertEquals(View.VISIBLE, house.findViewById(R.id.widget_cat_house).getVisibility());
        assertEquals(View.GONE, house.findViewById(R.id.widget_task_panel).getVisibility());
        assertEquals("橘宝的小屋", text(house, R.id.widget_house_title));
        // A tap on the house rolls a new pose.
        clickAndNextActivity(house, R.id.widget_cat_house);
        assertEquals(1, NativeStoreBridge.preferences(app).getInt("widgetCatShuffle", 0));
        // Unchecking and checking again on the same day gives no more food.
        clickAndNextActivity(widgets.getViewFor(id), R.id.widget_check_1);
        // Unchecking stores false rather than removing the key; getBoolean would throw on a
        // missing key.
        assertFalse(state().getJSONObject("checks").getBoolean(day(0) + "|a::t1"));
        clickAndNextActivity(widgets.getViewFor(id), R.id.widget_check_1);
        assertEquals(1, state().getJSONObject("rewards").getInt("foodTotal"));
    }

    @Test
    public void pelicanHouseUsesThePelicanArt() throws Exception {
        save(plan("a", "钙片", "daily", day(0), "08:00"));
        JSONObject state = state();
        // Marking the only task done makes the house show. The blank name " " makes the title fall
        // back to the species' default name.
        state.getJSONObject("checks").put(day(0) + "|a::t1", true);
        state.getJSONObject("pets").getJSONArray("collection").getJSONObject(0).put("species", "pelican").put("name", " ");
        NativeStoreBridge.preferences(app).edit().putString("state", state.toString()).commit();
        View root = place();
        assertEquals("鹈宝的小屋", text(root, R.id.widget_house_title));
        ImageView scene = root.findViewById(R.id.widget_house_background);
        assertEquals(R.drawable.widget_pelican_scene, shadowOf(scene.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void opensTheAppOrItsPetTab() {
        View root = place();
        // No state is saved, so the open buttons work on an empty store. The open button sends no
        // tab, while the cat button asks for "cat".
        Intent open = clickAndNextActivity(root, R.id.widget_open);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(null, open.getStringExtra("openTab"));
        assertEquals("cat", clickAndNextActivity(root, R.id.widget_cat).getStringExtra("openTab"));
    }

    @Test
    public void withoutLicenceChecksOpenTheApp() throws Exception {
        save(plan("a", "钙片", "daily", day(0), "08:00"));
        // The first canUse starts the trial and stores trialStart, which expireTrial then moves
        // back.
        assertTrue(LicenseManager.canUse(app));
        expireTrial(app);
        View root = place();
        assertEquals("请打开应用校验或解锁使用权", text(root, R.id.widget_remaining));
        assertEquals("解锁使用", text(root, R.id.widget_open));
        // Without a licence the check opens the app instead of toggling. has() then shows that no
        // key was written.
        Intent open = clickAndNextActivity(root, R.id.widget_check_1);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertFalse(state().getJSONObject("checks").has(day(0) + "|a::t1"));
    }

    @Test
    public void dueRulesForEachSchedule() throws Exception {
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so weekday runs 0..6. (weekday +
        // 1) % 7 wraps Saturday to 0.
        int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        // Due today: A (daily), B (once, today), D (6 days % 3 = 0) and F (today's weekday), which
        // gives 4. Not due: C (once, yesterday), E (4 % 3 = 1), G (another weekday), H (disabled),
        // I (ended yesterday) and J (starts tomorrow). All are at 08:00, so rows keep plan order
        // and F falls to the more line.
        save(plan("1", "A每天", "daily", day(-5), "08:00"),
                plan("2", "B一次", "once", day(0), "08:00"),
                plan("3", "C昨天一次", "once", day(-1), "08:00"),
                plan("4", "D每三天", "interval", day(-6), "08:00").put("interval", 3),
                plan("5", "E每三天错日", "interval", day(-4), "08:00").put("interval", 3),
                plan("6", "F今天星期", "weekdays", day(-7), "08:00").put("weekdays", new JSONArray().put(weekday)),
                plan("7", "G别的星期", "weekdays", day(-7), "08:00").put("weekdays", new JSONArray().put((weekday + 1) % 7)),
                plan("8", "H停用", "daily", day(0), "08:00").put("enabled", false),
                plan("9", "I已结束", "daily", day(-3), "08:00").put("endDate", day(-1)),
                plan("10", "J明天开始", "daily", day(1), "08:00"));
        View root = place();
        assertEquals("0 / 4", text(root, R.id.widget_progress));
        assertEquals("A每天 B一次 D每三天", text(root, R.id.widget_name_1) + " " + text(root, R.id.widget_name_2) + " " + text(root, R.id.widget_name_3));
    }

    @Test
    public void staleDateToggleIsIgnored() throws Exception {
        save(plan("a", "钙片", "daily", day(-1), "08:00"));
        // The plan started yesterday, so task a::t1 existed on that date. The toggle still names a
        // day that is not today.
        app.sendBroadcast(new Intent(app, MedicationWidgetProvider.class).setAction("com.vellalio.medcheck.action.WIDGET_TOGGLE")
                .putExtra("date", day(-1)).putExtra("taskId", "a::t1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(state().getJSONObject("checks").has(day(-1) + "|a::t1"));
    }
}
