/*
 * Exercises the ORM over Robolectric's SQLite through the app's own csoec data model, plus four
 * entity classes declared in the test. Setup takes the model from DataModelManager, registers
 * Author, Book and Passport on it and opens one context. Rows go in through the context as
 * ContentValues and come back as QuerySets, which chain filter, exclude, orderBy, limit and
 * offset. The tests cover queries and bulk changes, latest, foreign-key and one-to-one relations
 * both ways, change delivery between contexts including a stopped one, collection of dropped
 * contexts, and refusal of broken models.
 */
package com.selvara.orm;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.selvara.csoec.model.CsoecAlert;
import com.selvara.csoec.model.CsoecNews;
import com.selvara.orm.annotation.CharFieldMarker;
import com.selvara.orm.annotation.DateTimeFieldMarker;
import com.selvara.orm.annotation.ForeignKeyFieldMarker;
import com.selvara.orm.annotation.OneToOneKeyFieldMarker;
import com.selvara.orm.models.ManagedObject;

import hirondelle.date4j.DateTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ORM on Robolectric's SQLite, through the app's own data model and provider.
 */
@RunWith(RobolectricTestRunner.class)
public class OrmTest {

    /**
     * Columns are declared by field annotations: name is a char column of at most 64 and born a
     * nullable date time. Every entity here has the same constructor taking a context and a uri.
     */
    public static class Author extends ManagedObject {
        @CharFieldMarker(maxLength = 64) private String name = "";
        @DateTimeFieldMarker(nullable = true) private DateTime born = null;

        public Author(ManagedObjectContext moc, Uri uri) {
            super(moc, uri);
        }

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public DateTime getBorn() { return born; }
        public void setBorn(DateTime born) { this.born = born; }
    }

    /**
     * authorId holds the key to Author. The annotation also names the relation author on Book and
     * its inverse books on Author, which getRelatedObject and getRelatedObjects look up by those
     * names.
     */
    public static class Book extends ManagedObject {
        @CharFieldMarker(maxLength = 64) private String title = "";
        @ForeignKeyFieldMarker(relationName = "author", relatedEntityName = "Author", inverseRelationName = "books", nullable = true)
        private Long authorId = null;

        public Book(ManagedObjectContext moc, Uri uri) {
            super(moc, uri);
        }

        public String getTitle() { return title; }
        public void setTitle(String title) { this.title = title; }
        public Long getAuthorId() { return authorId; }
        public void setAuthorId(Long authorId) { this.authorId = authorId; }
    }

    /**
     * A one-to-one key to Author, with inverse passport. relationsLinkObjectsBothWays shows that
     * linking a second passport to the same author clears the first one's holder.
     */
    public static class Passport extends ManagedObject {
        @CharFieldMarker(maxLength = 16) private String number = "";
        @OneToOneKeyFieldMarker(relationName = "holder", relatedEntityName = "Author", inverseRelationName = "passport", nullable = true)
        private Long holderId = null;

        public Passport(ManagedObjectContext moc, Uri uri) {
            super(moc, uri);
        }

        public String getNumber() { return number; }
        public void setNumber(String number) { this.number = number; }
        public Long getHolderId() { return holderId; }
        public void setHolderId(Long holderId) { this.holderId = holderId; }
    }

    /**
     * Two foreign keys from Employee to Employee under different relation and inverse names. It is
     * registered only on its own model, in the last test.
     */
    public static class Employee extends ManagedObject {
        @ForeignKeyFieldMarker(relationName = "manager", relatedEntityName = "Employee", inverseRelationName = "reports", nullable = true)
        private Long managerId = null;
        @ForeignKeyFieldMarker(relationName = "mentor", relatedEntityName = "Employee", inverseRelationName = "mentees", nullable = true)
        private Long mentorId = null;

        public Employee(ManagedObjectContext moc, Uri uri) {
            super(moc, uri);
        }
    }

    private Application app;
    private DataModel dataModel;
    private ManagedObjectContext moc;

    @Before
    public void loadModel() {
        app = RuntimeEnvironment.getApplication();
        // The model loaded for the name csoec. The three test entities are registered before the
        // context is made, so the context can reach them.
        dataModel = DataModelManager.getInstance().getDataModel("csoec", app);
        dataModel.register(Author.class);
        dataModel.register(Book.class);
        dataModel.register(Passport.class);
        moc = new ManagedObjectContext(app, dataModel);
    }

    private ManagedObject news(String uuid, double timestamp, Boolean favorite) {
        return item("CsoecNews", uuid, timestamp, favorite);
    }

    /**
     * A null favorite puts no value for that column into the insert. Row 4 shows that such a row
     * matches neither filter favorite true nor favorite false. A boolean is stored as 1 or 0.
     */
    private ManagedObject item(String entity, String uuid, double timestamp, Boolean favorite) {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("summaryTitle", "item " + uuid);
        values.put("creationTimestamp", timestamp);
        if (favorite != null) {
            values.put("favorite", favorite ? 1 : 0);
        }
        return moc.insertObject(entity, values);
    }

    /**
     * Casts every row to CsoecNews, so it only suits news query sets.
     */
    private static List<String> uuids(QuerySet qs) {
        String[] result = new String[qs.result().size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((CsoecNews) qs.result().get(i)).getUuid();
        }
        return Arrays.asList(result);
    }

    @Test
    public void theAppModelIsLoadedAndQueried() {
        assertEquals(CsoecAlert.class, dataModel.getEntity("CsoecAlert").getImplementation());
        assertEquals("com.selvara.csoec.provider", dataModel.getAuthority());
        news("1", 100, true);
        news("2", 300, false);
        news("3", 200, true);
        news("4", 400, null);

        // Inserted timestamps are uuid 1 at 100, 2 at 300, 3 at 200 and 4 at 400. Ordering by
        // -creationTimestamp is descending, which gives 4, 2, 3, 1.
        QuerySet all = moc.getObjects("CsoecNews");
        assertEquals(4, all.count());
        assertEquals(Arrays.asList("4", "2", "3", "1"), uuids(all.orderBy("-creationTimestamp")));
        // order kept through later filter, exclude, limit and offset
        assertEquals(Arrays.asList("3", "1"), uuids(all.orderBy("-creationTimestamp").filter("favorite", true)));
        // Only row 2 holds favorite 0. Row 4 has no favorite value, so it drops out of both this
        // filter and the true one.
        assertEquals(Arrays.asList("2"), uuids(all.orderBy("-creationTimestamp").filter("favorite", false)));
        assertEquals(Arrays.asList("3", "1"), uuids(all.orderBy("-creationTimestamp").exclude("uuid", Arrays.asList("4", "2"))));
        // On 4, 2, 3, 1, offset 1 skips 4 and limit 2 keeps the next two, giving 2, 3, whichever
        // order limit and offset are chained in.
        assertEquals(Arrays.asList("2", "3"), uuids(all.orderBy("-creationTimestamp").limit(2).offset(1)));
        assertEquals(2, all.limit(2).count());
        // count honours limit and offset: 4 rows with offset 3 leave 1.
        assertEquals(1, all.offset(3).count());
        // The provider also reads a limit query parameter on the entity's uri, here returning 2
        // rows; the raw cursor is closed by hand.
        Cursor firstTwo = app.getContentResolver().query(dataModel.getUri("CsoecNews").buildUpon().appendQueryParameter("limit", "2").build(), null, null, null, null);
        assertEquals(2, firstTwo.getCount());
        firstTwo.close();
        // A byte array filter value matches the text uuid 2.
        assertEquals(Arrays.asList("2"), uuids(all.filter("uuid", "2".getBytes(StandardCharsets.UTF_8))));
        // refreshing an object leaves the queryset's own rows as they were
        assertTrue(all.refreshManagedObject(all.filter("uuid", "3").result().get(0)));
        assertEquals(4, all.count());

        // get by the row id returns the same row that the filter found.
        assertEquals("3", ((CsoecNews) all.get(all.filter("uuid", "3").result().get(0).getId())).getUuid());
        Map<String, Object> filter = new HashMap<String, Object>();
        filter.put("uuid", "5");
        ContentValues defaults = new ContentValues();
        defaults.put("summaryTitle", "created");
        defaults.put("creationTimestamp", 500.0);
        // No row has uuid 5, so the first call inserts one from the filter plus the defaults, and
        // the second call finds it. Five rows exist from here on.
        QuerySet.GetOrCreateResult created = all.getOrCreate(filter, defaults);
        assertTrue(created.isCreated());
        assertEquals("created", ((CsoecNews) created.getManagedObject()).getSummaryTitle());
        assertFalse(all.getOrCreate(filter, defaults).isCreated());
        // Rows 1 and 3 both hold favorite 1, so get with this Q throws instead of picking one.
        try {
            all.get(new Q("favorite", "=", 1));
            fail("two rows match");
        } catch (RuntimeException expected) {
        }

        CsoecNews first = (CsoecNews) all.filter("uuid", "1").result().get(0);
        first.setTheme("Agenda");
        first.save();
        // A fresh context reads the saved theme, so save wrote it to the database.
        assertEquals("Agenda", ((CsoecNews) new ManagedObjectContext(app, dataModel).getObjects("CsoecNews").filter("uuid", "1").result().get(0)).getTheme());
        first.delete();
        // Five rows minus the deleted row 1 leaves 4.
        assertEquals(4, moc.getObjects("CsoecNews").count());
        ContentValues theme = new ContentValues();
        theme.put("theme", "Fiscalité");
        // update returns the number of rows changed: both 2 and 3.
        assertEquals(2, moc.getObjects("CsoecNews").filter("uuid", Arrays.asList("2", "3")).update(theme));
        // Of the two themed rows, excluding 3 leaves 1.
        assertEquals(1, moc.getObjects("CsoecNews").filter("theme", "Fiscalité").exclude("uuid", "3").count());
        moc.getObjects("CsoecNews").filter("theme", "Fiscalité").delete();
        // Deleting the two themed rows leaves rows 4 and 5.
        assertEquals(2, moc.getObjects("CsoecNews").count());
    }

    @Test
    public void latestIsTheGreatestValueOfTheFieldWithinTheFilter() {
        // Favorites are uuid 1 at 100, 3 at 300 and 4 at 200; uuid 2 has the largest timestamp but
        // is not a favorite.
        item("CsoecAlert", "1", 100, true);
        item("CsoecAlert", "3", 300, true);
        item("CsoecAlert", "4", 200, true);
        item("CsoecAlert", "2", 400, false);
        QuerySet favorites = moc.getObjects("CsoecAlert").filter("favorite", true);
        // The largest creationTimestamp among the favorites is 300, row 3.
        assertEquals("3", ((CsoecAlert) favorites.latest("creationTimestamp")).getUuid());
        // Without a field argument, latest picks row 4 here, not row 3.
        assertEquals("4", ((CsoecAlert) favorites.latest()).getUuid());
        // Row 2 is outside the favorite filter, so the set is empty and latest returns null.
        assertNull(favorites.filter("uuid", "2").latest());
    }

    @Test
    public void relationsLinkObjectsBothWays() {
        ContentValues values = new ContentValues();
        values.put("name", "Hugo");
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // A fixed default zone, put back in finally, so the round trip does not depend on the
        // machine. The DateTime written through updateContentValues and read back by a fresh
        // context must format to the same wall-clock time.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Paris"));
        try {
            Entity authors = dataModel.getEntity("Author");
            authors.updateContentValues(values, new DateTime("2002-02-26 10:30:00"), "born", authors.getFields().get("born"));
            assertEquals("2002-02-26 10:30:00", ((Author) new ManagedObjectContext(app, dataModel).insertObject(authors, values)).getBorn().format("YYYY-MM-DD hh:mm:ss"));
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
        // values still holds born from the round trip above, so this author gets that date too.
        ManagedObject hugo = moc.insertObject("Author", values);
        RelatedManager books = hugo.getRelatedObjects("books");
        values = new ContentValues();
        values.put("title", "Les Misérables");
        // create inserts a book already linked to the author; add links a book that was inserted
        // unlinked.
        ManagedObject miserables = books.create(values);
        values.put("title", "Notre-Dame");
        ManagedObject notreDame = moc.insertObject("Book", values);
        books.add(notreDame);
        assertEquals(2, books.all().count());
        // The link is visible from the book side through the relation name author.
        assertEquals(hugo, notreDame.getRelatedObject("author"));
        books.remove(miserables);
        // remove unlinks one of the two books, and a new manager from the author sees 1.
        assertEquals(1, hugo.getRelatedObjects("books").all().count());

        values = new ContentValues();
        values.put("number", "P-1");
        ManagedObject passport = moc.insertObject("Passport", values);
        // Set the holder, then save; only after save does the author's inverse passport return it.
        passport.setRelatedObject("holder", hugo);
        passport.save();
        assertEquals(passport, hugo.getRelatedObject("passport"));
        values.put("number", "P-2");
        ManagedObject second = moc.insertObject("Passport", values);
        second.setRelatedObject("holder", hugo);
        second.save();
        // one to one: the older passport lost its holder
        assertNull(moc.getObjects("Passport").filter("number", "P-1").result().get(0).getRelatedObject("holder"));
    }

    @Test
    public void objectsFollowChangesAndAStoppedContextReplaysThemOnStart() {
        CsoecNews mine = (CsoecNews) news("1", 100, false);
        ManagedObjectContext other = new ManagedObjectContext(app, dataModel);
        CsoecNews theirs = (CsoecNews) other.getObjects("CsoecNews").filter("uuid", "1").result().get(0);

        // Two contexts hold the same row. A save through one is delivered on the main looper, so
        // idling it lets the first context's object update.
        theirs.setFavorite(true);
        theirs.save();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mine.getFavorite());

        moc.start();
        // While stopped, the context does not apply incoming changes, so its object keeps a null
        // theme until it starts again.
        moc.stop();
        theirs.setTheme("Agenda");
        theirs.save();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(mine.getTheme());
        moc.start();
        // Starting again replays the change missed while stopped.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Agenda", mine.getTheme());
        // The context hands back the instance it already holds for a row instead of a new one.
        assertSame(mine, moc.getObjects("CsoecNews").filter("uuid", "1").result().get(0));
        // Objects for one row from two contexts are equal and hash alike.
        assertEquals(1, new HashSet<Object>(Arrays.asList(mine, theirs)).size());

        // an update that takes the rows out of its own filter still reaches their objects
        ContentValues notFavorite = new ContentValues();
        notFavorite.put("favorite", 0);
        other.getObjects("CsoecNews").filter("favorite", true).update(notFavorite);
        shadowOf(Looper.getMainLooper()).idle();
        // The update selects favorite true and sets it to 0, and the first context's object still
        // receives the change.
        assertFalse(mine.getFavorite());

        // a context dropped without destroy is not kept alive by its objects' observers
        WeakReference<ManagedObjectContext> dropped = new WeakReference<ManagedObjectContext>(new ManagedObjectContext(app, dataModel));
        // Loading results creates objects that observe changes. The loop then runs collection and
        // the main looper up to 20 times until the context's weak reference clears.
        dropped.get().getObjects("CsoecNews").result();
        for (int i = 0; i < 20 && dropped.get() != null; i++) {
            System.gc();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(dropped.get());
    }

    @Test
    public void aRelationToAMissingEntityOrAModelWithoutItsFileIsRefused() {
        DataModel staff = new DataModel("staff");
        // A model built by name alone accepts an entity related to itself, and registers the
        // inverse reports on that same entity.
        staff.register(Employee.class);
        assertTrue(staff.getEntity("Employee").getRelationships().containsKey("reports"));

        DataModel orphans = new DataModel("orphans");
        orphans.register(Book.class);
        try {
            // Registering a Book whose Author is absent does not throw; getEntity does, with a
            // message saying the entity does not exist.
            orphans.getEntity("Book");
            fail("Book points at a missing Author");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("does not exist"));
        }
        try {
            // Loading a model by a name with no matching raw resource throws; the fail message
            // names the resource expected.
            DataModelManager.getInstance().getDataModel("missing", app);
            fail("no raw missing_orm file");
        } catch (RuntimeException expected) {
        }
    }
}
