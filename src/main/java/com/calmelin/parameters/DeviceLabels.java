/*
 * Builds localized display strings for a smart-home interface from the given Context's resources.
 * describeStatus turns an enabled flag and a status byte into a bracketed summary. The list
 * methods return fixed, ordered name suggestions for lamps, curtains and rooms. deviceTypeNames
 * picks suggestions from a device type and subtype, reusing lampNames and curtainNames for some
 * types. Every method is static, reads the strings on each call and returns a new resizable list
 * or string.
 */
package com.calmelin.parameters;

import android.content.Context;

import com.quanma.smarthome.R;

import java.util.ArrayList;
import java.util.Arrays;

public class DeviceLabels {
	
	/**
	 * Bits 0–1 (mask 0x3) choose the Wi-Fi part: 1 is normal and 2 is fault, while 0 and 3 add
	 * nothing. Bits 2–3 (mask 0xc) choose the cellular part: 0x4, 0x8 or 0xc. For example, status
	 * 0x09 gives 0x9&0x3=1 (Wi-Fi normal) and 0x9&0xc=0x8 (GSM normal), so the result is
	 * "[<wifi_normal>,<gsm_normal>]".
	 */
	public static String describeStatus(Context context, boolean enabled, byte status) {
		StringBuffer sb = new StringBuffer();
		if(enabled) {
			if((status & 0x3) == 0x1) {
				sb.append(context.getResources().getString(R.string.wifi_normal));
				// A comma is added only when a cellular part will follow, so the result never ends
				// with a comma.
				if((status & 0xc) != 0) {
					sb.append(",");
				}
			}
			else if((status & 0x3) == 0x2) {
				sb.append(context.getResources().getString(R.string.wifi_fault));
				if((status & 0xc) != 0) {
					sb.append(",");
				}
			}
			
			if((status & 0xc) == 0x4) {
				sb.append(context.getResources().getString(R.string.gprs_normal));
			}
			else if((status & 0xc) == 0x8) {
				sb.append(context.getResources().getString(R.string.gsm_normal));
			}
			else if((status & 0xc) == 0xc) {
				sb.append(context.getResources().getString(R.string.sim_fault));
			}
		}
		else {
			// When the device is disabled, the status byte is ignored and only the offline text is
			// shown.
			sb.append(context.getResources().getString(R.string.offline));
		}

		// If nothing was appended, for example an enabled device with status 0, the result is an
		// empty string rather than "[]".
		return sb.length() > 0 ? ("[" + sb.toString() + "]") : "";
	}
	
	public static ArrayList<String> lampNames(Context context) {
		// The fixed list is copied into a new ArrayList, so callers can add or remove entries.
		// There are 23 names, in this order.
		return new ArrayList<String>(Arrays.asList(
			context.getResources().getString(R.string.lamp),
			context.getResources().getString(R.string.room_lamp),
			context.getResources().getString(R.string.toplight),
			context.getResources().getString(R.string.bedside_lamp),
			context.getResources().getString(R.string.bed_lamp),
			context.getResources().getString(R.string.electric_lamp),
			context.getResources().getString(R.string.droplight),
			context.getResources().getString(R.string.table_lamp),
			context.getResources().getString(R.string.floor_lamp),
			context.getResources().getString(R.string.wall_lamp),
			context.getResources().getString(R.string.pendant_lamp),
			context.getResources().getString(R.string.spotlight),
			context.getResources().getString(R.string.downlight),
			context.getResources().getString(R.string.strip_light),
			context.getResources().getString(R.string.light_bar),
			context.getResources().getString(R.string.hidden_lamp),
			context.getResources().getString(R.string.background_light),
			context.getResources().getString(R.string.reading_light),
			context.getResources().getString(R.string.cabinet_light),
			context.getResources().getString(R.string.wardrobe_lamp),
			context.getResources().getString(R.string.ceiling_light),
			context.getResources().getString(R.string.street_lamp),
			context.getResources().getString(R.string.coloured_lamp)
		));
	}

	/**
	 * Returns a list of name suggestions. Types 2 and 22 give the lamp list, and type 4 gives the
	 * curtain list. Types 5 and 7 depend on subType. Every other type gives one general label,
	 * sometimes preceded by a more specific one. For example, type 5 with subtype 6 gives
	 * [door_sensor, rf_doorwind].
	 */
	public static ArrayList<String> deviceTypeNames(Context context, short deviceType, short subType) {
		ArrayList<String> labels = new ArrayList<String>();
		// Every case that reaches the final add assigns this value, so the empty initial value is
		// never added.
		String label = "";
		switch (deviceType) {
			case 1:
				label = context.getResources().getString(R.string.open_close);
				break;
			case 2:
			case 22:
				labels.addAll(lampNames(context));
				// The method returns early here, so no single general label is added after the
				// lamp names.
				return labels;
			case 28:
				label = context.getResources().getString(R.string.air_conditioner);
				break;
			case 3:
				label = context.getResources().getString(R.string.security);
				break;
			case 4:
				labels.addAll(curtainNames(context));
				return labels;
			case 5:
				switch (subType) {
					case 6:
						labels.add(context.getResources().getString(R.string.door_sensor));
						label = context.getResources().getString(R.string.rf_doorwind);
						break;
					case 7:
						labels.add(context.getResources().getString(R.string.body_sensor));
						label = context.getResources().getString(R.string.human_body_detector);
						break;
						
					case 8:
						label = context.getResources().getString(R.string.infrared_detector);
						break;
					default:
						// An unlisted subtype returns an empty list, so the caller gets no
						// suggestions.
						return labels;
				}
				break;
			case 7:
				switch (subType) {
				case 10:
					labels.add(context.getResources().getString(R.string.natural_gas_detector));
					label = context.getResources().getString(R.string.gas_detector);
					break;
				case 11:
					labels.add(context.getResources().getString(R.string.smoke_detector));
					label = context.getResources().getString(R.string.smoke_alarm);
					break;
				case 12:
					label = context.getResources().getString(R.string.water_immersion_detector);
					break;
				default:
					return labels;
				}
				break;
			case 8:
				label = context.getResources().getString(R.string.remote_control);
				break;
			case 30:
				label = context.getResources().getString(R.string.SOS);
				break;
			case 9:
				// The specific name is added first, so the general audible/visual alarm label ends
				// up second in the list.
				labels.add(context.getResources().getString(R.string.warner));
				label = context.getResources().getString(R.string.audible_visual_alarm);
				
				break;
			// Type 10 and every type not listed above fall through to the remote-control label,
			// the same label that case 8 uses.
			case 10:
			default:
				label = context.getResources().getString(R.string.remote_control);
		}
		
		labels.add(label);
		return labels;
	}
	
	public static ArrayList<String> curtainNames(Context context) {
		// The six curtain names are copied into a resizable list in this order.
		return new ArrayList<String>(Arrays.asList(
				context.getResources().getString(R.string.curtain),
				context.getResources().getString(R.string.window_screening),
				context.getResources().getString(R.string.drape),
				context.getResources().getString(R.string.gauze_curtain),
				context.getResources().getString(R.string.shutters),
				context.getResources().getString(R.string.roller_blind)
		));
	}
	
	public static ArrayList<String> roomNames(Context context) {
		// Returns 39 room and floor names, in order, as a new resizable list.
		return new ArrayList<String>(Arrays.asList(
				context.getResources().getString(R.string.doorway),
				context.getResources().getString(R.string.drawing_room),
				context.getResources().getString(R.string.bedroom),
				context.getResources().getString(R.string.guest_room),
				context.getResources().getString(R.string.master_bedroom),
				context.getResources().getString(R.string.secondary_bedroom),
				context.getResources().getString(R.string.reading_room),
				context.getResources().getString(R.string.dining_room),
				context.getResources().getString(R.string.cookhouse),
				context.getResources().getString(R.string.toilet),
				context.getResources().getString(R.string.bathroom),
				context.getResources().getString(R.string.balcony),
				context.getResources().getString(R.string.pet_house),
				context.getResources().getString(R.string.elderly_room),
				context.getResources().getString(R.string.children_room),
				context.getResources().getString(R.string.baby_room),
				context.getResources().getString(R.string.nanny_room),
				context.getResources().getString(R.string.porch),
				context.getResources().getString(R.string.first_floor),
				context.getResources().getString(R.string.second_floor),
				context.getResources().getString(R.string.third_floor),
				context.getResources().getString(R.string.fourth_floor),
				context.getResources().getString(R.string.stairs),
				context.getResources().getString(R.string.passage),
				context.getResources().getString(R.string.corridor),
				context.getResources().getString(R.string.upstairs),
				context.getResources().getString(R.string.downstairs),
				context.getResources().getString(R.string.av_room),
				context.getResources().getString(R.string.recreation_room),
				context.getResources().getString(R.string.workshop),
				context.getResources().getString(R.string.utility_room),
				context.getResources().getString(R.string.cloakroom),
				context.getResources().getString(R.string.bar),
				context.getResources().getString(R.string.garden),
				context.getResources().getString(R.string.greenhouse),
				context.getResources().getString(R.string.garage),
				context.getResources().getString(R.string.lounge),
				context.getResources().getString(R.string.office),
				context.getResources().getString(R.string.living_room)));
	}
}
