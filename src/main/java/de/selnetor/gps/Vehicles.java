package de.selnetor.gps;

import android.content.res.TypedArray;

import de.selnetor.gps.model.NavDrawerItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Vehicles{

	// Function of vehicles & groups
	public ArrayList<NavDrawerItem> setNavDrawerVehicles(JSONArray lastKnownArray, TypedArray navMenuIcons){
		// Order of the result: one "Alle Fahrzeuge" item (type 2), then for each group its group
		// item (type 0) followed by its vehicles (type 1).
		ArrayList<NavDrawerItem> navDrawerItems = new ArrayList<NavDrawerItem>();

		JSONArray allVehicles = getAllVehiclesPure(lastKnownArray);
		// Adding item "All vehicles" (item type 2)
		navDrawerItems.add(new NavDrawerItem("Alle Fahrzeuge", navMenuIcons.getResourceId(0, -1), 2, allVehicles));
		// Loop for all groups
		for (int i = 0; i < lastKnownArray.length(); i++) {
			try {
				JSONObject lastKnownItem = lastKnownArray.getJSONObject(i);
				// Getting all items into arrys list
				navDrawerItems.addAll(getNavDrawerGroupItems(lastKnownItem, navMenuIcons));

			} catch (JSONException e) {
				// A group that fails to parse is skipped; the other groups still appear.
				e.printStackTrace();
			}
		}
		return navDrawerItems;
	}

	// Function of group items
	public ArrayList<NavDrawerItem> getNavDrawerGroupItems(JSONObject lastKnownItem, TypedArray navMenuIcons){
		ArrayList<NavDrawerItem> navDrawerGroupItems = new ArrayList<NavDrawerItem>();

		try {
			// Adding group name (item type 0)
			JSONArray lastKnownChildren = lastKnownItem.getJSONArray("children");
			JSONArray groupVehicles = getGroupVehiclesPure(lastKnownChildren);			
			// The group item also carries the vehicle count, e.g. 3 children give 3.
			navDrawerGroupItems.add(new NavDrawerItem(lastKnownItem
					.getString("name"), navMenuIcons.getResourceId(1, -1), 0, groupVehicles, groupVehicles.length()));

			// Loop for all vehicles (item type 1)
			for (int j = 0; j < lastKnownChildren.length(); j++) {

				JSONObject lastKnownVehicle = lastKnownChildren.getJSONObject(j);
				JSONObject lastKnownVehicleAttr = lastKnownVehicle.getJSONObject("attr");
				// Retrieving digitial inputs for vehicle
				int checkBit = (int)Math.pow(2, 0);
				// A non-numeric value throws NumberFormatException, which the JSONException
				// handler below does not catch.
				int inputBit = Integer.parseInt(lastKnownVehicleAttr.getString("digital_inputs_bit"));

				if ((inputBit & checkBit) == checkBit){
					// Velocity is rounded to whole km/h, e.g. "12.5" shows as "13 km/h".
					navDrawerGroupItems.add(new NavDrawerItem(lastKnownVehicle
							.getString("name"), navMenuIcons.getResourceId(2, -1), 1, true,
							String.valueOf(Math.round(Double.parseDouble(lastKnownVehicleAttr.getString("velocity")))) + " km/h", lastKnownVehicleAttr));
				} else {
					navDrawerGroupItems.add(new NavDrawerItem(lastKnownVehicle
							.getString("name"), navMenuIcons.getResourceId(3, -1), 1, true,
							String.valueOf(Math.round(Double.parseDouble(lastKnownVehicleAttr.getString("velocity")))) + " km/h", lastKnownVehicleAttr));
				}

			}

		} catch (JSONException e) {
			// A bad vehicle ends this group's loop, but the group item and vehicles added before
			// it stay in the list.
			e.printStackTrace();
		}

		return navDrawerGroupItems;
	}

	// Return JSONArray with the attributes of all vehicles of all groups - "All vehicles"
	public JSONArray getAllVehiclesPure(JSONArray lastKnownArray){

			JSONArray allVehicles = new JSONArray();

			// Loop for all vehicles for "All vehicles" item
			for (int i = 0; i < lastKnownArray.length(); i++) {
				try {
					// A group without "children" contributes no vehicles to "Alle Fahrzeuge".
					JSONObject lastKnownItem = lastKnownArray.getJSONObject(i);
					// Getting the vehicles of the group
					JSONArray lastKnownChildren = lastKnownItem.getJSONArray("children");
					// Loop for group vehicles
					for (int j = 0; j < lastKnownChildren.length(); j++) {

						JSONObject lastKnownVehicle = lastKnownChildren.getJSONObject(j);
						JSONObject lastKnownVehicleAttr = lastKnownVehicle.getJSONObject("attr");
						allVehicles.put(lastKnownVehicleAttr);

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		return allVehicles;
	}

	// Return JSONArray with the attributes of the vehicles of one group
	public JSONArray getGroupVehiclesPure(JSONArray lastKnownChildren){
		JSONArray groupVehicles = new JSONArray();

		// Loop for all vehicles in the group
		for (int i = 0; i < lastKnownChildren.length(); i++) {
			try {

				JSONObject lastKnownVehicle = lastKnownChildren.getJSONObject(i);
				JSONObject lastKnownVehicleAttr = lastKnownVehicle.getJSONObject("attr");
				groupVehicles.put(lastKnownVehicleAttr);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return groupVehicles;
	}
}
