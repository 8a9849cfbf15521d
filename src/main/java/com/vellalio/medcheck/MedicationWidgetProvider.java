/*
 * Renders a home-screen widget from the JSON string that the app keeps under "state" in
 * NativeStoreBridge preferences. It shows today's due medication doses and progress, and once
 * every dose is checked it shows a pet scene. buildViews reads the state, builds today's task list
 * through tasksForToday and isDue, and binds up to three rows plus their click PendingIntents. A
 * tap on a check circle broadcasts ACTION_TOGGLE, which toggleTask handles by flipping that check,
 * granting the day's reward at most once and writing the state back. Every broadcast received ends
 * in updateAll, which rebuilds all placed instances.
 */
package com.vellalio.medcheck;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedicationWidgetProvider extends AppWidgetProvider {
    private static final String ACTION_TOGGLE = "com.vellalio.medcheck.action.WIDGET_TOGGLE";
    private static final String ACTION_CAT_NEXT = "com.vellalio.medcheck.action.WIDGET_CAT_NEXT";
    private static final String EXTRA_DATE = "date";
    private static final String EXTRA_TASK_ID = "taskId";
    private static final String CAT_SHUFFLE_KEY = "widgetCatShuffle";
    /**
     * One scene slot lasts 30 minutes (1,800,000 ms). chooseCatPose keeps the same pose for a
     * whole slot unless the shuffle counter changes.
     */
    private static final long CAT_SCENE_DURATION_MS = 30L * 60L * 1000L;

    /**
     * Parallel id arrays for the three fixed rows: index i in each array belongs to the same row.
     * ROWS.length also caps how many tasks are listed.
     */
    private static final int[] ROWS = { R.id.widget_row_1, R.id.widget_row_2, R.id.widget_row_3 };
    private static final int[] NAMES = { R.id.widget_name_1, R.id.widget_name_2, R.id.widget_name_3 };
    private static final int[] META = { R.id.widget_meta_1, R.id.widget_meta_2, R.id.widget_meta_3 };
    private static final int[] CHECKS = { R.id.widget_check_1, R.id.widget_check_2, R.id.widget_check_3 };

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            appWidgetManager.updateAppWidget(id, buildViews(context));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive still routes the standard widget broadcasts to onUpdate; only the two
        // custom actions are handled here.
        super.onReceive(context, intent);
        if (ACTION_TOGGLE.equals(intent.getAction())) {
            toggleTask(context, intent.getStringExtra(EXTRA_DATE), intent.getStringExtra(EXTRA_TASK_ID));
        } else if (ACTION_CAT_NEXT.equals(intent.getAction())) {
            // Raising the counter changes chooseCatPose's seed, so the next render rolls again
            // within the same 30-minute slot.
            int current = NativeStoreBridge.preferences(context).getInt(CAT_SHUFFLE_KEY, 0);
            NativeStoreBridge.preferences(context).edit().putInt(CAT_SHUFFLE_KEY, current + 1).apply();
        }
        // Runs after every broadcast, so a toggle or a shuffle appears at once on every widget
        // instance.
        updateAll(context);
    }

    public static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, MedicationWidgetProvider.class));
        for (int id : ids) {
            manager.updateAppWidget(id, buildViews(context));
        }
    }

    private static RemoteViews buildViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_medication);
        JSONObject state = readState(context);
        PetIdentity pet = activePet(state);
        String petName = pet.name;
        Date todayDate = new Date();
        String today = dateKey(todayDate);
        List<Task> tasks = tasksForToday(state, today);
        int done = 0;
        for (Task task : tasks) if (task.checked) done++;
        // An empty list never counts as complete, so the pet scene needs at least one task with
        // all of them checked.
        boolean allComplete = !tasks.isEmpty() && done == tasks.size();

        views.setTextViewText(R.id.widget_date, new SimpleDateFormat("M月d日 E", Locale.CHINA).format(todayDate));
        views.setTextViewText(R.id.widget_progress, done + " / " + tasks.size());
        if (tasks.isEmpty()) {
            views.setTextViewText(R.id.widget_remaining, "今天没有用药安排");
            views.setTextViewText(R.id.widget_panel_title, "今天可以休息一下");
        } else if (allComplete) {
            views.setTextViewText(R.id.widget_remaining, "今日任务已全部完成");
            views.setTextViewText(R.id.widget_panel_title, "做得真棒，" + petName + "有口粮啦");
        } else {
            views.setTextViewText(R.id.widget_remaining, "还剩 " + (tasks.size() - done) + " 项待完成");
            views.setTextViewText(R.id.widget_panel_title, "点击圆圈，直接完成打卡");
        }

        views.setOnClickPendingIntent(R.id.widget_open, openAppIntent(context, false));
        views.setOnClickPendingIntent(R.id.widget_cat, openAppIntent(context, true));
        views.setTextViewText(R.id.widget_cat, "看宠物");
        views.setOnClickPendingIntent(R.id.widget_left, openAppIntent(context, false));

        // Exactly one of the task panel and the pet house is visible at a time.
        views.setViewVisibility(R.id.widget_task_panel, allComplete ? android.view.View.GONE : android.view.View.VISIBLE);
        views.setViewVisibility(R.id.widget_cat_house, allComplete ? android.view.View.VISIBLE : android.view.View.GONE);
        if (allComplete) {
            CatPose pose = chooseCatPose(context, petName, pet.species);
            boolean pelican = "pelican".equals(pet.species);
            views.setTextViewText(R.id.widget_house_title, petName + "的小屋");
            views.setImageViewResource(R.id.widget_house_background, pelican ? R.drawable.widget_pelican_scene : R.drawable.widget_cat_house_interior);
            views.setContentDescription(R.id.widget_house_background, petName + "的生活场景");
            views.setImageViewResource(R.id.widget_house_cat, pose.imageRes);
            views.setContentDescription(R.id.widget_house_cat, pose.action);
            views.setTextViewText(R.id.widget_house_action, pose.action);
            // Tapping the scene sends ACTION_CAT_NEXT back to this provider to reshuffle the pose.
            views.setOnClickPendingIntent(R.id.widget_cat_house, nextCatPoseIntent(context));
        }

        for (int index = 0; index < ROWS.length; index++) {
            if (index < tasks.size()) {
                Task task = tasks.get(index);
                views.setViewVisibility(ROWS[index], android.view.View.VISIBLE);
                views.setTextViewText(NAMES[index], task.name);
                views.setTextViewText(META[index], task.time + " · " + task.dose);
                views.setTextViewText(CHECKS[index], task.checked ? "✓" : "");
                views.setTextColor(CHECKS[index], task.checked ? Color.WHITE : Color.parseColor("#226C59"));
                views.setInt(CHECKS[index], "setBackgroundResource", task.checked ? R.drawable.widget_check_done : R.drawable.widget_check_pending);
                // Without a usable licence the circle opens the app instead of toggling;
                // toggleTask checks the licence again anyway.
                views.setOnClickPendingIntent(CHECKS[index], LicenseManager.canUse(context) ? toggleIntent(context, today, task.id, index) : openAppIntent(context, false));
            } else views.setViewVisibility(ROWS[index], android.view.View.GONE);
        }
        // With 5 tasks, the rows show the first 3 in time order and this line reports the
        // remaining 2.
        if (tasks.size() > ROWS.length) {
            views.setViewVisibility(R.id.widget_more, android.view.View.VISIBLE);
            views.setTextViewText(R.id.widget_more, "另有 " + (tasks.size() - ROWS.length) + " 项，打开应用查看");
            views.setOnClickPendingIntent(R.id.widget_more, openAppIntent(context, false));
        } else views.setViewVisibility(R.id.widget_more, android.view.View.GONE);

        // Placed last so it overwrites the remaining-count text chosen earlier.
        if (!LicenseManager.canUse(context)) {
            views.setTextViewText(R.id.widget_remaining, "请打开应用校验或解锁使用权");
            views.setTextViewText(R.id.widget_open, "解锁使用");
        }
        return views;
    }

    /**
     * Picks the pet whose id equals activePetId, or the first non-null pet when activePetId is
     * empty or missing. A missing pets object, a missing collection or no match falls back to the
     * default orange-cat identity, and a blank stored name falls back to the species' default
     * name.
     */
    private static PetIdentity activePet(JSONObject state) {
        JSONObject pets = state.optJSONObject("pets");
        if (pets == null) return new PetIdentity("橘宝", "orange-cat");
        String activeId = pets.optString("activePetId", "");
        JSONArray collection = pets.optJSONArray("collection");
        if (collection == null) return new PetIdentity("橘宝", "orange-cat");
        for (int index = 0; index < collection.length(); index++) {
            JSONObject current = collection.optJSONObject(index);
            if (current == null) continue;
            if (activeId.isEmpty() || activeId.equals(current.optString("id"))) {
                String species = current.optString("species", "orange-cat");
                String defaultName = "pelican".equals(species) ? "鹈宝" : "橘宝";
                String name = current.optString("name", defaultName).trim();
                return new PetIdentity(name.isEmpty() ? defaultName : name, species);
            }
        }
        return new PetIdentity("橘宝", "orange-cat");
    }

    private static CatPose chooseCatPose(Context context, String petName, String species) {
        int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        // Night runs from 21:00 through 06:59.
        boolean night = hour < 7 || hour >= 21;
        int shuffle = NativeStoreBridge.preferences(context).getInt(CAT_SHUFFLE_KEY, 0);
        long sceneIndex = System.currentTimeMillis() / CAT_SCENE_DURATION_MS;
        // The seed depends only on the 30-minute slot and the shuffle counter, so every rebuild
        // within a slot gives the same roll and image. Because the literal is a long, shuffle is
        // multiplied in long arithmetic and does not overflow int.
        Random random = new Random(sceneIndex * 1_103_515_245L + shuffle * 2_654_435_761L);
        // roll is 0 to 99, so the thresholds act as percentages. At night the split is 85 sleep, 6
        // walk, 5 play and 4 eat; by day it is 25 sleep, 30 walk, 25 play and 20 eat.
        int roll = random.nextInt(100);
        if (night) {
            if (roll < 85) return sleepPose(random, true, petName, species);
            if (roll < 91) return walkPose(random, true, petName, species);
            if (roll < 96) return playPose(random, true, petName, species);
            return eatPose(random, true, petName, species);
        }
        if (roll < 25) return sleepPose(random, false, petName, species);
        if (roll < 55) return walkPose(random, false, petName, species);
        if (roll < 80) return playPose(random, false, petName, species);
        return eatPose(random, false, petName, species);
    }

    /**
     * Like the other pose helpers, this draws its frame from the caller's seeded Random, so the
     * image choice is fixed for the slot too. The species "pelican" selects the pelican art and
     * any other species selects the cat art.
     */
    private static CatPose sleepPose(Random random, boolean night, String name, String species) {
        boolean pelican = "pelican".equals(species);
        int[] images = pelican ? new int[] { R.drawable.widget_pelican_sleep_01, R.drawable.widget_pelican_sleep_02 } : new int[] { R.drawable.widget_cat_sleep_01, R.drawable.widget_cat_sleep_02 };
        int image = images[random.nextInt(images.length)];
        String action = night ? (name + "正在睡觉") : (name + "在小屋里打盹");
        // Only the night variant of this pose gets the extra leading phrase.
        return new CatPose(image, night ? "夜深啦，" + action : action, night);
    }

    private static CatPose walkPose(Random random, boolean night, String name, String species) {
        boolean pelican = "pelican".equals(species);
        int[] images = pelican ? new int[] { R.drawable.widget_pelican_walk_01, R.drawable.widget_pelican_walk_02 } : new int[] { R.drawable.widget_cat_walk_01, R.drawable.widget_cat_walk_02 };
        int image = images[random.nextInt(images.length)];
        return new CatPose(image, name + (pelican ? "在海边散步" : "在小屋里散步"), night);
    }

    private static CatPose playPose(Random random, boolean night, String name, String species) {
        boolean pelican = "pelican".equals(species);
        int[] images = pelican ? new int[] { R.drawable.widget_pelican_play_01, R.drawable.widget_pelican_play_02 } : new int[] { R.drawable.widget_cat_yarn_01, R.drawable.widget_cat_yarn_02 };
        int image = images[random.nextInt(images.length)];
        return new CatPose(image, name + (pelican ? "正在开心玩水" : "抱着毛线球玩"), night);
    }

    private static CatPose eatPose(Random random, boolean night, String name, String species) {
        boolean pelican = "pelican".equals(species);
        int[] images = pelican ? new int[] { R.drawable.widget_pelican_ride_01, R.drawable.widget_pelican_ride_02 } : new int[] { R.drawable.widget_cat_eat_01, R.drawable.widget_cat_eat_02 };
        int image = images[random.nextInt(images.length)];
        return new CatPose(image, name + (pelican ? "骑着小车兜风" : "在开心吃口粮"), night);
    }

    private static PendingIntent openAppIntent(Context context, boolean openCat) {
        Intent intent = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (openCat) intent.putExtra("openTab", "cat");
        // PendingIntents that differ only in extras are treated as the same one, so request codes
        // 9001 and 9002 keep the plain and pet-tab launches apart. FLAG_UPDATE_CURRENT refreshes
        // the stored extras.
        return PendingIntent.getActivity(context, openCat ? 9002 : 9001, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent toggleIntent(Context context, String date, String taskId, int index) {
        // The data URI carries the encoded "date|taskId", which makes each task's intent distinct
        // from the others.
        Intent intent = new Intent(context, MedicationWidgetProvider.class)
                .setAction(ACTION_TOGGLE)
                .setData(android.net.Uri.parse("medcheck://toggle/" + android.net.Uri.encode(date + "|" + taskId)))
                .putExtra(EXTRA_DATE, date)
                .putExtra(EXTRA_TASK_ID, taskId);
        // Each row gets request code 10000 plus its index, giving 10000 to 10002.
        return PendingIntent.getBroadcast(context, 10000 + index, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent nextCatPoseIntent(Context context) {
        Intent intent = new Intent(context, MedicationWidgetProvider.class)
                .setAction(ACTION_CAT_NEXT)
                .setData(android.net.Uri.parse("medcheck://cat/next"));
        return PendingIntent.getBroadcast(context, 13000, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void toggleTask(Context context, String date, String taskId) {
        // Only today's tasks can be toggled. A tap on a widget built before midnight carries
        // yesterday's date and is ignored, as are missing extras and an unusable licence.
        if (!LicenseManager.canUse(context) || date == null || taskId == null || !date.equals(dateKey(new Date()))) return;
        JSONObject state = readState(context);
        try {
            JSONObject checks = state.optJSONObject("checks");
            if (checks == null) {
                checks = new JSONObject();
                state.put("checks", checks);
            }
            String key = date + "|" + taskId;
            // A missing key counts as unchecked, so the first tap stores true and the next one
            // stores false.
            checks.put(key, !checks.optBoolean(key, false));
            // The list is rebuilt after the flip so the completion test sees the new value.
            List<Task> tasks = tasksForToday(state, date);
            boolean allComplete = !tasks.isEmpty();
            for (Task task : tasks) if (!task.checked) { allComplete = false; break; }
            if (allComplete) {
                JSONObject rewards = state.optJSONObject("rewards");
                if (rewards == null) {
                    rewards = new JSONObject();
                    state.put("rewards", rewards);
                }
                JSONObject awardedDates = rewards.optJSONObject("awardedDates");
                if (awardedDates == null) {
                    awardedDates = new JSONObject();
                    rewards.put("awardedDates", awardedDates);
                }
                // awardedDates limits the reward to once per date. Unchecking and rechecking the
                // last task on the same day adds no more food.
                if (!awardedDates.optBoolean(date, false)) {
                    rewards.put("foodTotal", rewards.optInt("foodTotal", 0) + 1);
                    rewards.put("unseen", true);
                    awardedDates.put(date, true);
                    awardActivePet(state, date);
                }
            }
            // The state is saved only after every edit. A JSONException skips the write, so the
            // stored state stays unchanged.
            NativeStoreBridge.preferences(context).edit().putString("state", state.toString()).apply();
        } catch (JSONException ignored) {}
    }

    /**
     * Uses the same choice as activePet: the pet matching activePetId, or the first non-null pet
     * when it is empty. Only that pet gets +1 foodEarned and the date marked; if nothing matches,
     * the pets stay unchanged.
     */
    private static void awardActivePet(JSONObject state, String date) throws JSONException {
        JSONObject pets = state.optJSONObject("pets");
        if (pets == null) return;
        String activeId = pets.optString("activePetId", "");
        JSONArray collection = pets.optJSONArray("collection");
        if (collection == null) return;
        for (int index = 0; index < collection.length(); index++) {
            JSONObject pet = collection.optJSONObject(index);
            if (pet == null) continue;
            if (!activeId.isEmpty() && !activeId.equals(pet.optString("id"))) continue;
            pet.put("foodEarned", pet.optInt("foodEarned", 0) + 1);
            JSONObject rewardDates = pet.optJSONObject("rewardDates");
            if (rewardDates == null) {
                rewardDates = new JSONObject();
                pet.put("rewardDates", rewardDates);
            }
            rewardDates.put(date, true);
            return;
        }
    }

    /**
     * Empty or unparsable stored state gives an empty object, so the widget shows no tasks instead
     * of failing.
     */
    private static JSONObject readState(Context context) {
        String raw = NativeStoreBridge.preferences(context).getString("state", "");
        try {
            return raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static List<Task> tasksForToday(JSONObject state, String today) {
        List<Task> tasks = new ArrayList<>();
        JSONArray plans = state.optJSONArray("plans");
        JSONObject checks = state.optJSONObject("checks");
        if (plans == null) return tasks;
        for (int planIndex = 0; planIndex < plans.length(); planIndex++) {
            JSONObject plan = plans.optJSONObject(planIndex);
            if (plan == null || !isDue(plan, today)) continue;
            JSONArray times = plan.optJSONArray("times");
            if (times == null) continue;
            for (int timeIndex = 0; timeIndex < times.length(); timeIndex++) {
                JSONObject time = times.optJSONObject(timeIndex);
                if (time == null) continue;
                Task task = new Task();
                // The task id joins the plan id and time id with "::". The check key is today +
                // "|" + id, the same key toggleTask writes.
                task.id = plan.optString("id") + "::" + time.optString("id");
                task.name = plan.optString("name", "未命名药品");
                task.time = time.optString("time", "08:00");
                task.dose = time.optString("dose", "1片");
                task.checked = checks != null && checks.optBoolean(today + "|" + task.id, false);
                tasks.add(task);
            }
        }
        // Sorting compares the time strings as text, so it follows clock order for zero-padded
        // values such as 08:00 before 12:30. Ties are ordered by name.
        Collections.sort(tasks, Comparator.comparing((Task task) -> task.time).thenComparing(task -> task.name));
        return tasks;
    }

    private static boolean isDue(JSONObject plan, String today) {
        // A plan counts as enabled unless the flag is explicitly false. A missing startDate means
        // today, and an empty endDate means there is no end. yyyy-MM-dd strings sort in the same
        // order as calendar dates.
        if (!plan.optBoolean("enabled", true)) return false;
        String start = plan.optString("startDate", today);
        String end = plan.optString("endDate", "");
        if (today.compareTo(start) < 0 || (!end.isEmpty() && today.compareTo(end) > 0)) return false;
        String schedule = plan.optString("schedule", "daily");
        if ("daily".equals(schedule)) return true;
        if ("once".equals(schedule)) return today.equals(start);
        if ("interval".equals(schedule)) {
            // Intervals below 2 are raised to 2. A plan is due when the day count from start is a
            // multiple of the interval; for example, 6 days with interval 3 gives 6 % 3 == 0.
            int interval = Math.max(2, plan.optInt("interval", 2));
            return dayDifference(start, today) % interval == 0;
        }
        if ("weekdays".equals(schedule)) {
            JSONArray days = plan.optJSONArray("weekdays");
            if (days == null) return false;
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            calendar.setTime(parseDate(today));
            // Calendar numbers Sunday as 1 through Saturday as 7; subtracting 1 gives 0 = Sunday
            // to 6 = Saturday for the stored weekday numbers.
            int jsDay = calendar.get(java.util.Calendar.DAY_OF_WEEK) - 1;
            for (int index = 0; index < days.length(); index++) if (days.optInt(index, -1) == jsDay) return true;
        }
        return false;
    }

    private static int dayDifference(String start, String today) {
        // Rounding absorbs a daylight-saving shift between two local midnights, so a gap of 23 or
        // 25 hours still counts as one day.
        return (int) Math.round((parseDate(today).getTime() - parseDate(start).getTime()) / 86_400_000.0);
    }

    private static Date parseDate(String value) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(value);
        } catch (Exception e) {
            // Unparsable input falls back to the current moment.
            return new Date();
        }
    }

    /**
     * Local-time yyyy-MM-dd key used for checks, awardedDates and rewardDates. Locale.US keeps the
     * digits ASCII.
     */
    private static String dateKey(Date value) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(value);
    }

    private static final class Task {
        String id;
        String name;
        String time;
        String dose;
        boolean checked;
    }

    private static final class PetIdentity {
        final String name;
        final String species;
        PetIdentity(String name, String species) {
            this.name = name;
            this.species = species;
        }
    }

    private static final class CatPose {
        final int imageRes;
        final String action;
        final boolean night;
        CatPose(int imageRes, String action, boolean night) {
            this.imageRes = imageRes;
            this.action = action;
            this.night = night;
        }
    }
}
