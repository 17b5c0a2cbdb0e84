/*
 * Tests the weekly collective classes screen: a ViewPager with one page per day, a tab strip above
 * it, and list rows whose images are loaded through Glide. The @Before stores installation 1234's
 * configuration, with collective classes turned on and a text colour. The week and its images come
 * from the inherited server, and tests count its recorded request paths to tell network fetches
 * from cache hits. Helpers find a day's page by its horizontal offset and read back the model of
 * the Glide request kept in an image view's tag. Assertions therefore check what the app asked
 * Glide to show, not pixels.
 */
package com.alralia.classes;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alralia.AppTestBase;
import com.alralia.R;
import com.alralia.activity.ActividadesColectivasActivityGeneral;
import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.adapters.ClassListAdapter;
import com.alralia.config.AppState;
import com.alralia.custom.DayPagerAdapter;
import com.alralia.model.ClassSession;
import com.alralia.model.InstallationConfig;
import com.bumptech.glide.request.Request;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.Signer;

/** Collective classes by day, for the stand-in's installation 1234 (classes Monday, Wednesday, Friday). */
public class ClassesTest extends AppTestBase {

    /** A downloaded configuration of 1234 with collective classes, stored as the app stores it. */
    @Before
    public void storeConfig() throws Exception {
        // AppState gets the application first; the id and configuration are then stored through
        // it.
        AppState.init(RuntimeEnvironment.getApplication());
        AppState.setInstallationId(1234);
        InstallationConfig config = new InstallationConfig();
        // ColorTexto is the colour the selected tab's text is compared with; ClasesColectivas true
        // makes the initial menu show its button.
        config.parse(new JSONObject().put("IDInstalacion", 1234).put("NombreInstalacion", "Centro Deportivo Norte")
                .put("ColorTexto", "#FFEE00").put("ClasesColectivas", true));
        AppState.saveServerConfig(config);
    }

    @Test
    public void initialMenuButtonShowsTheWeekWithEmptyDays() {
        ProvisportGenericaActivity menu = Robolectric.buildActivity(ProvisportGenericaActivity.class).setup().get();
        // Advancing the main looper by 500 ms lets delayed work on the initial menu run before the
        // button's visibility is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        View button = menu.findViewById(R.id.actividadesColectivas);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The classes screen is built from the intent the button click queued, as the app would
        // start it.
        ViewPager pager = week(Robolectric.buildActivity(ActividadesColectivasActivityGeneral.class,
                shadowOf(menu).getNextStartedActivity()));

        // The week is asked for exactly once, with the secret key that Signer computes from the
        // installation id.
        assertEquals(Arrays.asList("/api/ActividadesColectivas/GetClasesSemana?idInstalacion=1234&secretKey=" + Signer.sign("1234")),
                requests("GetClasesSemana"));
        // Seven pages whatever the days hold: Monday has a two-row list, while Tuesday's page is a
        // text view saying there are no classes.
        assertEquals(7, pager.getAdapter().getCount());
        assertEquals(2, ((ListView) page(pager, 0)).getAdapter().getCount());
        assertEquals("No hay clases para este dia", ((TextView) page(pager, 1)).getText().toString());
    }

    @Test
    public void tabsAreTitledPerDayAndATapChangesTheDay() {
        ViewPager pager = week(Robolectric.buildActivity(ActividadesColectivasActivityGeneral.class));
        ViewGroup tabs = (ViewGroup) pager.getRootView().findViewById(R.id.pestanasDias);
        // The tab view's first child is the strip holding one TextView per day, in the same order
        // as the pages.
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++)
            titles.add(((TextView) strip.getChildAt(i)).getText().toString());
        assertEquals(Arrays.asList("Lunes", "Martes", "Miercoles", "Jueves", "Viernes", "Sabado", "Domingo"), titles);
        // The first tab is the one selected on start, and its text takes the configuration's
        // ColorTexto.
        assertEquals(Color.parseColor("#FFEE00"), ((TextView) strip.getChildAt(0)).getCurrentTextColor());

        // Tapping index 3 (Thursday) must move the pager to page 3.
        strip.getChildAt(3).performClick();
        assertEquals(3, pager.getCurrentItem());
        // a page settled on Sunday scrolls its tab into view
        pager.setCurrentItem(6, false);
        // The Sunday tab must lie inside the tab view's visible window, from scrollX to scrollX
        // plus its width.
        View sunday = strip.getChildAt(6);
        assertTrue(sunday.getLeft() >= tabs.getScrollX() && sunday.getRight() <= tabs.getScrollX() + tabs.getWidth());
    }

    @Test
    public void rowsShowTimeAndImageOrLogoAndATapReachesTheListener() {
        ViewPager pager = week(Robolectric.buildActivity(ActividadesColectivasActivityGeneral.class));
        List<String> tapped = new ArrayList<>();
        ((DayPagerAdapter) pager.getAdapter()).setClassClickListener(session -> tapped.add(session.name));
        pager.setCurrentItem(2);
        // Idling runs the pending layout, so the Wednesday page and its rows exist before being
        // read.
        shadowOf(getMainLooper()).idle();
        ListView wednesday = (ListView) page(pager, 2);
        View yoga = wednesday.getChildAt(0), pilates = wednesday.getChildAt(1);
        assertEquals("Yoga", ((TextView) yoga.findViewById(R.id.nombreClase)).getText().toString());
        assertEquals("10:30 - 11:30", ((TextView) yoga.findViewById(R.id.horaClase)).getText().toString());
        // Waits until both rows have a completed Glide request, since image loading finishes off
        // the main thread.
        waitUntil(() -> shown(image(yoga)) != null && shown(image(pilates)) != null);

        // Yoga has no image, so its model is the logo resource id; Pilates got a decoded Bitmap.
        assertEquals(R.drawable.logo, shown(image(yoga)));
        assertTrue(shown(image(pilates)) instanceof Bitmap);
        assertTrue(requests("GetImagen").contains("/api/ActividadesColectivas/GetImagenActividadColectiva?id=11&idInstalacion=1234"));
        assertEquals(0, requests("id=13&").size());   // Yoga has no image: nothing asked
        pilates.performClick();
        assertEquals(Arrays.asList("Pilates"), tapped);
    }

    @Test
    public void theSameScreenAgainTakesItsImagesFromTheCache() throws Exception {
        // The first screen downloads Monday's two images; the count of 2 is the baseline for the
        // cache checks.
        ActivityController<ActividadesColectivasActivityGeneral> first = Robolectric.buildActivity(ActividadesColectivasActivityGeneral.class);
        mondayImages(week(first));
        assertEquals(2, requests("GetImagen").size());
        // The first screen is destroyed first, so the unchanged count on the second screen comes
        // from a cache and not from views that are still alive.
        first.pause().stop().destroy();

        mondayImages(week(Robolectric.buildActivity(ActividadesColectivasActivityGeneral.class)));
        assertEquals(2, requests("GetImagen").size());

        // a newer version of Pilates's image on the server is fetched again
        JSONArray classes = server.data().getJSONObject("classes").getJSONArray("1234");
        // Raising VersionImagen of activity 11 in the server's data makes the third screen fetch
        // that image only: the total goes from 2 to 3, with id 11 asked twice in all.
        for (int i = 0; i < classes.length(); i++)
            if (classes.getJSONObject(i).getInt("IDActividad") == 11)
                classes.getJSONObject(i).put("VersionImagen", "3");
        mondayImages(week(Robolectric.buildActivity(ActividadesColectivasActivityGeneral.class)));
        assertEquals(3, requests("GetImagen").size());
        assertEquals(2, requests("GetImagenActividadColectiva?id=11&").size());   // Pilates, first and now
    }

    @Test
    public void aWeekWithoutDaysHasNoPages() {
        // An empty list of days yields zero pages rather than an error.
        assertEquals(0, new DayPagerAdapter(Robolectric.setupActivity(Activity.class), new ArrayList<>()).getCount());
    }

    @Test
    public void aReboundRowDropsTheLateImage() throws Exception {
        ViewPager pager = week(Robolectric.buildActivity(ActividadesColectivasActivityGeneral.class));
        ListView monday = mondayImages(pager);
        List<ClassSession> sessions = Arrays.asList((ClassSession) monday.getAdapter().getItem(0), (ClassSession) monday.getAdapter().getItem(1));
        // A separate adapter over the same two Monday sessions, so getView can be driven by hand
        // on one reused row.
        ClassListAdapter adapter = new ClassListAdapter((ActividadesColectivasActivityGeneral) pager.getContext(), sessions);

        // Inflated but not attached: the same row object is bound twice, as a recycling list would
        // do.
        View row = LayoutInflater.from(pager.getContext()).inflate(R.layout.fila_clase, monday, false);
        shadowOf(getMainLooper()).idle();
        adapter.getView(0, row, monday);                 // Pilates, read from the file cache
        while (shadowOf(getMainLooper()).isIdle())       // until its image waits for the main thread
            Thread.sleep(5);
        adapter.getView(1, row, monday);                 // the row now shows Spinning
        shadowOf(getMainLooper()).runOneTask();          // the late Pilates image
        // Right after the late Pilates task the row holds no Glide request in its tag, and only
        // later shows Spinning's image, so the stale result does not stick to the rebound row.
        assertNull(image(row).getTag());
        waitUntil(() -> shown(image(row)) != null);
        // A width of 12 identifies Spinning's image, as opposed to Pilates's.
        assertEquals(12, ((Bitmap) shown(image(row))).getWidth());   // Spinning's 12x12 PNG
    }

    private static ViewPager week(ActivityController<ActividadesColectivasActivityGeneral> controller) {
        ViewPager pager = controller.setup().get().findViewById(R.id.paginasDias);
        // Waits for the pager to get its adapter, because the page lookups that follow need one.
        waitUntil(() -> pager.getAdapter() != null);
        return pager;
    }

    /** Monday's list, once both its images are shown. */
    private static ListView mondayImages(ViewPager pager) {
        ListView monday = (ListView) page(pager, 0);
        // Both rows must show a Bitmap, so a row still showing the logo resource does not satisfy
        // the wait.
        waitUntil(() -> shown(image(monday.getChildAt(0))) instanceof Bitmap && shown(image(monday.getChildAt(1))) instanceof Bitmap);
        return monday;
    }

    /**
     * Pager children are not kept in day order, but day d is laid out at left = d × pager width;
     * on a 480-px pager, day 2 starts at 960.
     */
    private static View page(ViewPager pager, int day) {
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == day * pager.getWidth())
                return pager.getChildAt(i);
        // Thrown when the day's page has not been created, such as a day outside the pages the
        // pager keeps around the current one.
        throw new AssertionError("no page for day " + day);
    }

    private static ImageView image(View row) {
        return row.findViewById(R.id.imagenClase);
    }

    /** What the app had Glide show in the view, once loaded (Glide keeps its request in the view's tag). */
    private static Object shown(ImageView view) {
        // Returns null unless the tag holds a Glide request that has completed, so a missing or
        // pending load reads as nothing shown yet.
        if (!(view.getTag() instanceof Request) || !((Request) view.getTag()).isComplete())
            return null;
        try {
            // Reads the private model field of the request's class by reflection: the object given
            // to Glide, here a resource id or a Bitmap.
            Field model = view.getTag().getClass().getDeclaredField("model");
            model.setAccessible(true);
            return model.get(view.getTag());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private List<String> requests(String endpoint) {
        // Matches by substring, so a query fragment such as "id=13&" works as well as an endpoint
        // name.
        return server.requests().stream().filter(r -> r.contains(endpoint)).collect(Collectors.toList());
    }
}
