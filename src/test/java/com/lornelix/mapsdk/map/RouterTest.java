package com.lornelix.mapsdk.map;

import static org.junit.Assert.assertEquals;

import com.ebay.redlaser.AppTestSupport;
import com.lornelix.mapsdk.shopping.Product;
import com.lornelix.mapsdk.shopping.Section;
import com.lornelix.mapsdk.shopping.ShoppingList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The router of a map bundle as a MapView hands it out, over the walking graph of the map archive
 * that the map service serves for store 5001: entrance 1, hub 2, aisle ends 3, 4 and 5 (3 and 4
 * also joined through 5), and the aisles 101, 102 and 103 off 3, 4 and 5.
 */
@RunWith(RobolectricTestRunner.class)
public class RouterTest extends AppTestSupport {

	private MapView mapView() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "map");
		MapBundleParser parser = new MapBundleParser(new URL("https://aisle411.ws/maps/5001.imap").openStream(), dir);
		parser.decompress();
		MapView mapView = new MapView(RuntimeEnvironment.getApplication());
		mapView.setBundle(parser.parse());
		return mapView;
	}

	private static List<Integer> ids(List<MapPoint> route) {
		List<Integer> ids = new ArrayList<Integer>();
		for (MapPoint point : route) {
			ids.add(point.getId());
		}
		return ids;
	}

	private static Product productIn(MapBundle bundle, int aisle) {
		Section section = new Section();
		section.setMapId(aisle);
		section.setPoints(MapUtils.getPointsFromBundle(bundle, aisle, 0, 0));
		Product product = new Product();
		product.addSection(section);
		return product;
	}

	@Test
	public void theWalkVisitsTheAislesAskedForAtLeastCostAndEndsAtTheExit() throws Exception {
		MapView mapView = mapView();
		MapBundle bundle = mapView.getBundle();
		ShoppingList list = new ShoppingList();
		list.add(productIn(bundle, 103));
		list.add(productIn(bundle, 101));
		MapPoint entrance = bundle.findById(1);
		List<MapPoint> walk = mapView.getRouter().calculate(entrance, entrance, list.getCurrentRouterHelper());
		assertEquals(Arrays.asList(1, 2, 3, 5, 2, 1), ids(walk));
	}

	@Test
	public void withoutAHelperItIsTheCheapestPathBetweenTwoPoints() throws Exception {
		MapView mapView = mapView();
		MapBundle bundle = mapView.getBundle();
		// 3 to 4 through the hub 2 is shorter than through 5, with as many steps
		assertEquals(Arrays.asList(3, 2, 4), ids(mapView.getRouter().calculate(bundle.findById(3), bundle.findById(4), null)));
	}
}
