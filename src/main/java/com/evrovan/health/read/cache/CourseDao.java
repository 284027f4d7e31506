/*
 * Caches courses in one SQLite table named course, one row per course id, through static methods
 * that all use AppDatabase.getSession(). Each row holds a summary JSON object, a chapters JSON
 * array, a learn-state integer and the ids of learned chapters as comma-separated text.
 * saveCourses writes only summaries, while saveCourse also writes the chapters, so getCourse and
 * getOrderedChapters only have full data for courses that passed through saveCourse.
 * markChapterLearned appends to the learned list that isChapterLearned and getOrderedChapters read
 * back. Readers print the exceptions they catch and fall back to null, false or 0.
 */
package com.evrovan.health.read.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.evrovan.health.base.database.AppDatabase;
import com.evrovan.health.read.entity.CourseEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseDao {
    
    /**
     * Builds the statement that creates the table; IF NOT EXISTS lets it run on every start
     * without failing once the table exists. The courseId primary key keeps one row per course,
     * which is why every reader here looks only at the first row, and the learnState default of 0
     * matches the fallback of getLearnState.
     */
    public static String createTableSql() {
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append("course");
        sb.append("(");
        sb.append("courseId");
        sb.append(" INTEGER PRIMARY KEY default -1 , ");
        sb.append("content");
        sb.append(" TEXT,");
        sb.append("chapters");
        sb.append(" TEXT,");
        sb.append("learnState");
        sb.append(" INTEGER default 0 , ");
        sb.append("learnedChapters");
        sb.append(" TEXT");
        sb.append(")");
        return sb.toString();
    }

    /**
     * Splits the stored learned list on commas and parses each piece as an int; for "3,5,8" and
     * chapterId 5 it returns true at the second piece. No row, an empty list or no match gives
     * false, and a piece that fails to parse throws into the catch, which also gives false even if
     * a later piece would have matched.
     */
    @NonNull
    public static boolean isChapterLearned(int courseId, int chapterId) {
        Cursor cursor = null;
        try {
            cursor = AppDatabase.getSession().query("course", new String[] {
                "learnedChapters"
            }, "courseId=?", new String[] { courseId + "" }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    String learnedChapters = cursor.getString(cursor.getColumnIndex("learnedChapters"));
                    if (!TextUtils.isEmpty(learnedChapters)) {
                        // trim only removes outer whitespace, so the pieces between commas are
                        // parsed as they are.
                        String[] splitArray = learnedChapters.trim().split(",");
                        for (int i = 0; i < splitArray.length; i++) {
                            if (chapterId == Integer.parseInt(splitArray[i])) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Needs both content and chapters to be non-empty, so a row that only saveCourses wrote, with
     * chapters still NULL, yields null. Only JSONException is caught here; other exceptions reach
     * the caller.
     */
    public static CourseEntity getCourse(int courseId) {
        Cursor cursor = null;
        try {
            cursor = AppDatabase.getSession().query("course", new String[] {
                    "content", "chapters"
            }, "courseId=?", new String[] { courseId + "" }, null, null, null);
            CourseEntity entity = null;
            if (cursor != null && cursor.moveToFirst()) {
                String contentJson = cursor.getString(cursor.getColumnIndex("content"));
                String chapterJson = cursor.getString(cursor.getColumnIndex("chapters"));
                if (!TextUtils.isEmpty(contentJson) && !TextUtils.isEmpty(chapterJson)) {
                    entity = CourseEntity.fromJson(new JSONObject(contentJson), new JSONArray(chapterJson));
                }
            }
            return entity;
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The title a course row holds (a row saveCourses wrote is enough), or null without a row.
     */
    public static String getCourseTitle(int courseId) {
        Cursor cursor = null;
        try {
            cursor = AppDatabase.getSession().query("course", new String[] {"content"}, "courseId=?",
                    new String[] { courseId + "" }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Column 0 is content, the only column requested; optString with a null fallback
                // returns null when the summary has no title key.
                return new JSONObject(cursor.getString(0)).optString("title", null);
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns 0 both when no row exists and when the read fails, the same value the column default
     * gives a new row.
     */
    public static int getLearnState(int courseId) {
        int learnState = 0;
        Cursor cursor = null;
        try {
            cursor = AppDatabase.getSession().query("course", new String[] {
                "learnState"
            }, "courseId=?", new String[] { courseId + ""}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                learnState = cursor.getInt(cursor.getColumnIndex("learnState"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return learnState;
    }

    /**
     * Picks one of three results: orderChapters when the course has learned chapters,
     * prioritizeChapter when it has articles but none learned, and an empty list when the entity
     * or its articles are null. It returns null when there is no row or parsing fails. A chapterId
     * of -1 means no chapter is moved to the front.
     */
    public static ArrayList<CourseEntity.CourseArticle> getOrderedChapters(int courseId, int chapterId) {
        ArrayList<CourseEntity.CourseArticle> articles = null;
        Cursor cursor = null;
        try {
            cursor = AppDatabase.getSession().query("course", new String[]{
                    "learnedChapters", "content", "chapters"
            }, "courseId=?", new String[]{courseId + "" }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                articles = new ArrayList<>();
                String learnedChapters = cursor.getString(cursor.getColumnIndex("learnedChapters"));
                CourseEntity entity = CourseEntity.fromJson(
                        new JSONObject(cursor.getString(cursor.getColumnIndex("content"))),
                        new JSONArray(cursor.getString(cursor.getColumnIndex("chapters"))));
                // hasLearnedChapters already checks the entity and its articles, so the next
                // branch is only reached when those are null or the learned list is empty.
                if (hasLearnedChapters(learnedChapters, entity)) {
                    return orderChapters(chapterId, learnedChapters, entity);
                } else if (entity == null || entity.getArticles() == null) {
                    return articles;
                } else {
                    return prioritizeChapter(chapterId, entity);
                }
            }
        } catch(JSONException | NullPointerException e) {
            // A NULL column (a course the list saved but that was never opened) parses as nothing.
            e.printStackTrace();
            // The list was created before parsing began, so it is reset to make a failure return
            // null rather than an empty list.
            articles = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return articles;
    }

    // Keeps the unlearned chapters and the given chapter, which is moved to the front.
    private static ArrayList<CourseEntity.CourseArticle> orderChapters(int chapterId, String learnedChapters, CourseEntity entity) {
        // Worked example: articles 1, 2, 3, 4 with learned "1,3" and chapterId 3 drops 1, adds 2,
        // puts the learned 3 in front and appends 4, giving 3, 2, 4. With chapterId -1 the result
        // is 2, 4.
        ArrayList<CourseEntity.CourseArticle> articles = new ArrayList<>();
        String[] splitArray = learnedChapters.split(",");
        for (int i = 0; i < entity.getArticles().size(); i++) {
            boolean isLearned = false;
            // A linear scan of the learned ids for each article, so the work grows with articles
            // times learned ids.
            for (int j = 0; j < splitArray.length; j++) {
                if (entity.getArticles().get(i).articleId == Integer.parseInt(splitArray[j])) {
                    isLearned = true;
                    break;
                }
            }
            if (!isLearned) {
                if (chapterId == -1 || entity.getArticles().get(i).articleId != chapterId) {
                    articles.add(entity.getArticles().get(i));
                } else {
                    articles.add(0, entity.getArticles().get(i));
                }
            } else if (isCurrentChapter(chapterId, entity, i)) {
                // A learned chapter is kept only when it is the requested one, so reopening it
                // still lists it first.
                articles.add(0, entity.getArticles().get(i));
            }
        }
        return articles;
    }

    /**
     * Keeps every article in order and moves the one matching chapterId to the front; articles 5,
     * 6, 7 with chapterId 7 give 7, 5, 6. Because each match is inserted at index 0, two articles
     * sharing the id end up with the later one first.
     */
    private static ArrayList<CourseEntity.CourseArticle> prioritizeChapter(int chapterId,
            CourseEntity entity) {
        ArrayList<CourseEntity.CourseArticle> articles = new ArrayList<>();
        for (int i = 0; i < entity.getArticles().size(); i++) {
            if (chapterId == -1 || entity.getArticles().get(i).articleId != chapterId) {
                articles.add(entity.getArticles().get(i));
            } else {
                articles.add(0, entity.getArticles().get(i));
            }
        }
        return articles;
    }

    /**
     * True only for a non-empty learned list together with an entity that has an article list.
     */
    private static boolean hasLearnedChapters(String learnedChapters, CourseEntity entity) {
        return !TextUtils.isEmpty(learnedChapters) && entity != null && entity.getArticles() != null;
    }

    private static boolean isCurrentChapter(int chapterId, CourseEntity entity, int i) {
        return chapterId != -1 && entity.getArticles().get(i).articleId == chapterId;
    }

    /**
     * A plain update: with no row for the course nothing is stored, so the course must be saved
     * first. Exceptions from the update are not caught here.
     */
    public static void setLearnState(int courseId, int state) {
        ContentValues values = new ContentValues();
        values.put("learnState", state);
        AppDatabase.getSession().update("course", values,
                "courseId=?", new String[] { courseId + ""});
    }

    /**
     * Adds chapterId to the learned list only if it is not already there, keeping the list free of
     * duplicates; with no row for the course nothing changes.
     */
    public static void markChapterLearned(int courseId, int chapterId) {
        Cursor cursor = null;
        try {
            cursor = AppDatabase.getSession().query("course",
                    new String[] { "learnedChapters" }, "courseId=?",
                    new String[] {courseId + ""}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String chapters = cursor.getString(cursor.getColumnIndex("learnedChapters"));
                    if (!containsChapter(chapterId, chapters)) {
                        // An empty list becomes "9" for chapterId 9, and "4,7" becomes "4,7,9".
                        String learnedChapters = TextUtils.isEmpty(chapters) ? chapterId+"" : chapters + "," + chapterId;
                        ContentValues values = new ContentValues();
                        values.put("learnedChapters", learnedChapters);
                        AppDatabase.getSession().update("course", values,
                                "courseId=?", new String[] {courseId + ""});
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Null or empty text contains nothing; the pieces are parsed without trimming, and a piece
     * that fails to parse throws to the caller, which markChapterLearned catches.
     */
    private static boolean containsChapter(int chapterId, String chapters) {
        if (!TextUtils.isEmpty(chapters)) {
            String[] splitArray = chapters.split(",");
            for (int i = 0; i < splitArray.length; i++) {
                if (chapterId == Integer.parseInt(splitArray[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Upserts one course: an existing row gets new content and chapters while its learnState and
     * learnedChapters stay as they were. A new row is inserted with its id and the same two
     * columns.
     */
    public static void saveCourse(CourseEntity entity) {
        Cursor cursor = null;
        try {
            ContentValues values = new ContentValues();
            if (entity == null) {
                return;
            }
            // The null projection fetches every column, but only whether a row exists is used.
            cursor = AppDatabase.getSession().query("course", null, "courseId=?",
                    new String[] {entity.getId() + ""}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                values.put("content", entity.toSummaryJson() + "");
                values.put("chapters", entity.articlesToJson() + "");
                AppDatabase.getSession().update("course", values,
                        "courseId=?", new String[]{ entity.getId() + "" });
            } else {
                values.put("content", entity.toSummaryJson() + "");
                values.put("chapters", entity.articlesToJson() + "");
                values.put("courseId", entity.getId());
                AppDatabase.getSession().insert("course", null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Saves a list of course summaries inside one transaction, so either all rows are written or
     * none; a null or empty list does nothing.
     */
    public static void saveCourses(List<CourseEntity> entities) {
        Cursor cursor = null;
        if (entities != null && entities.size() > 0) {
            try {
                AppDatabase.getSession().beginTransaction();
                for (CourseEntity entity :entities) {
                    ContentValues values = new ContentValues();
                    cursor = AppDatabase.getSession().query("course",
                            new String[] { "learnState" }, "courseId=?",
                            new String[] { entity.getId() + "" }, null, null, null);
                    // For a course already stored, its learnState is read and handed to the entity
                    // through setPosition.
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToNext();
                        entity.setPosition(cursor.getInt(0));
                        // Only content is updated, so chapters written earlier by saveCourse stay
                        // in place.
                        values.put("content", entity.toSummaryJson() + "");
                        AppDatabase.getSession().update("course", values,
                                "courseId=?", new String[]{entity.getId() + ""});
                    } else {
                        // The inserted row leaves chapters and learnedChapters NULL and learnState
                        // at its default 0.
                        values.put("courseId", entity.getId());
                        values.put("content", entity.toSummaryJson() + "");
                        AppDatabase.getSession().insert("course", null, values);
                    }
                    // The cursor variable is reused on the next pass, so each cursor is closed
                    // before the loop moves on.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                AppDatabase.getSession().setTransactionSuccessful();
            } catch (Exception e) {
                // Returning here skips setTransactionSuccessful, so endTransaction in the finally
                // block rolls back every row of this call, and the error is not printed.
                return;
            } finally {
                AppDatabase.getSession().endTransaction();
                // Only the cursor from the pass that failed can still be open here.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
    }

}
