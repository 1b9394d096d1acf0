/*
 * Gathers stored container usage records and posts them as one JSON request on a background
 * thread. processUpload returns early in two cases: when a run has already set the shared static
 * in-progress flag, or when UploadPolicy rejects the current device state. Otherwise it starts a
 * thread that builds a list of usage info entries. Normally each row of the launch_old table
 * becomes one entry, together with its grouped settings rows and its parsed app usage. On a first
 * upload, each container the persona service reports gets a zeroed entry stamped with the current
 * time. DataManager turns the list into JSON, and NetworkManager sends it to a host picked by
 * country code and ship build.
 */
package com.sec.knox.switcher.uploadmanager;

import android.content.Context;
import android.content.pm.PersonaInfo;
import android.database.Cursor;
import android.os.PersonaManager;
import android.os.SystemProperties;
import android.util.Log;

import com.sec.knox.switcher.knoxusage.KnoxUsageDBHelper;
import com.sec.knox.switcher.knoxusage.KnoxUsageInfo;
import com.sec.knox.switcher.knoxusage.KnoxUsageMonitorService;
import com.sec.knox.switcher.knoxusage.KnoxUsageSharedPrefUtils;
import com.sec.knox.switcher.knoxusage.KnoxUsageTimeManager;
import com.sec.knox.switcher.knoxusage.KnoxUsageUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UploadKnoxUsageModule {

	/**
	 * Shared by all instances, so processUpload can skip starting another worker while a run that
	 * has set it is still going. It is set and cleared only inside the worker thread's run.
	 */
	private static boolean uploadInProgress = false;

	public static boolean isUploadInProgress() {
		return uploadInProgress;
	}

	private static void setUploadInProgress(boolean value) {
		Log.i("KnoxUsageLogPro", "setUploadInProgress :" + value);
		uploadInProgress = value;
	}
	
	/**
	 * Chooses the data source: false reads stored rows from launch_old, true builds placeholder
	 * entries from the current persona list. The value is also passed on to the REST call.
	 */
	private boolean isFirstUpload = false;
	
	public UploadKnoxUsageModule(boolean isFirstUpload) {		
		this.isFirstUpload = isFirstUpload;
	}

	/**
	 * This method will process all pending Knox usage data and send to server.
	 */
	public void processUpload() {
		// Checked before the policy, so a running upload returns without querying network or
		// battery state.
		if (isUploadInProgress()) {
			Log.i("KnoxUsageLogPro", "processUpload : First Upload already in progress - just return");
			return;
		}
		// The policy check runs once on the caller's thread and is not repeated inside the worker.
		if (!UploadPolicy.getInstance().isAvailable(
				KnoxUsageMonitorService.getContext())) {
			Log.i("KnoxUsageLogPro", "processUpload : Policy isAvailable: false - just return");
			return;
		}

		Runnable processKnoxUsagelUploadRunnable = new Runnable() {

			@Override
			public void run() {
				// Set here rather than in processUpload, so the flag turns true only once the
				// worker thread is actually running.
				setUploadInProgress(true);
				// Index of the current menu group within settingsMenu, settingsSubmenu and
				// settingsCount. It is reset to zero for each launch row that has settings rows.
				int settingsMenuIndex = 0;
				Cursor launchTableCursor = null;
				
				List<KnoxUsageInfo> knoxUploadRequests = new ArrayList<KnoxUsageInfo>();
				
				if(isFirstUpload == false){
					//Nomal scenario - Upload values from Pending entries.
					Log.i("KnoxUsageLogPro", "processKnoxUsagelUploadRunnable : Not first time upload. Read from Pending table and upload");			
					long creationTime = 0, startOfWeek = 0, usageTime = 0;
					int containerStatus = 0, lockscreenCount = 0, totalEntranceCount = 0;
					int knoxIconCount = 0, notifPanelCount = 0;
					String containerId = null;
					
					KnoxUsageDBHelper dbHelper = KnoxUsageDBHelper.getInstance(KnoxUsageMonitorService.getContext());
					// Each row of launch_old is one container's tracked period. Every row yields
					// one request entry, even when it has no settings or app usage.
					launchTableCursor = dbHelper.getAllEntries("launch_old");

					if (launchTableCursor != null) {
						if (launchTableCursor.getCount() > 0) {
							launchTableCursor.moveToFirst();
							do { 
								// Fresh lists for each launch row keep one container's settings
								// out of another's entry. They stay empty when no settings rows
								// match.
								ArrayList<String> settingsMenu = new ArrayList<String>();
								ArrayList<ArrayList<String>> settingsSubmenu = new ArrayList<ArrayList<String>>();
								ArrayList<ArrayList<Integer>> settingsCount = new ArrayList<ArrayList<Integer>>();

								containerId = launchTableCursor.getString(launchTableCursor.getColumnIndex("persona_id"));
								containerStatus = launchTableCursor.getInt(launchTableCursor.getColumnIndex("state"));
								startOfWeek = launchTableCursor.getLong(launchTableCursor.getColumnIndex("track_start_ts"));
								usageTime = launchTableCursor.getLong(launchTableCursor.getColumnIndex("usage_time"));
								String appUsage = launchTableCursor.getString(launchTableCursor.getColumnIndex("app_usage"));
								creationTime = launchTableCursor.getLong(launchTableCursor.getColumnIndex("creation_time"));
								lockscreenCount = launchTableCursor.getInt(launchTableCursor.getColumnIndex("lockscreen"));
								knoxIconCount = launchTableCursor.getInt(launchTableCursor.getColumnIndex("knox_icon"));
								notifPanelCount = launchTableCursor.getInt(launchTableCursor.getColumnIndex("noti_panel"));
								totalEntranceCount = launchTableCursor.getInt(launchTableCursor.getColumnIndex("total_count"));
								Log.d("KnoxUsageLogPro", "Launch: " + containerId+":" +containerStatus+":" +startOfWeek+":" +usageTime
										+":"+appUsage+":" +creationTime+":" +lockscreenCount+":" +knoxIconCount+":" +notifPanelCount+":" +totalEntranceCount);

								// Sorting by menu, then submenu, puts all rows of a menu next to
								// each other, which the grouping below relies on. A menu name that
								// reappeared after a different one would open a second group.
								String sortOrder = "setting_menu" + "," + "setting_submenu";
								// Settings rows are matched to this launch row by container id,
								// creation time and period start.
								Cursor cursor = dbHelper.querySettingsOldTable(String.valueOf(containerId), creationTime, startOfWeek, sortOrder);
								if (cursor != null) {
									if (cursor.getCount() > 0) {
										cursor.moveToFirst();
										settingsMenuIndex = 0;
										String settingsMenuString = "";
										String settingsSubmenuString = "";
										int settingsCountInt = 0;
										String prevSettingsMenu = "";
										Log.d("KnoxUsageLogPro", "index = " + settingsMenuIndex);
										ArrayList<String> settingsSubmenuArray = new ArrayList<String>();
										ArrayList<Integer> settingsCountArray = new ArrayList<Integer>();
										// Groups consecutive rows that share a menu. For example,
										// rows (A,x,1), (A,y,2), (B,z,3) give settingsMenu [A,B],
										// settingsSubmenu [[x,y],[z]] and settingsCount
										// [[1,2],[3]].
										do {
											settingsMenuString =  cursor.getString(cursor.getColumnIndex("setting_menu"));
											settingsSubmenuString = cursor.getString(cursor.getColumnIndex("setting_submenu"));
											settingsCountInt =  cursor.getInt(cursor.getColumnIndex("count"));
											Log.d("KnoxUsageLogPro", "Settings: " + settingsMenuString+":" +settingsSubmenuString + ":" +settingsCountInt);

											// The first row opens group 0 and registers its inner
											// lists at index 0 of the outer lists.
											if (cursor.isFirst()) {
												settingsMenu.add(settingsMenuString);
												Log.d("KnoxUsageLogPro", "index, settingsSubmenu  = " + settingsMenuIndex);
												settingsSubmenuArray.add(settingsSubmenuString);
												settingsCountArray.add(settingsCountInt);
												settingsSubmenu.add(settingsMenuIndex, settingsSubmenuArray);
												settingsCount.add(settingsMenuIndex, settingsCountArray);
											} else {
												// A new menu name starts the next group with new
												// inner lists; a repeated name keeps appending to
												// the current ones.
												if (prevSettingsMenu.equals(settingsMenuString) == false) {
													settingsMenuIndex++;
													settingsMenu.add(settingsMenuString);
													settingsSubmenuArray = new ArrayList<String>();
													settingsCountArray = new ArrayList<Integer>();
												}
												settingsSubmenuArray.add(settingsSubmenuString);
												settingsCountArray.add(settingsCountInt);
												// When the group index already exists, its slot is
												// replaced with the current list, which after a
												// repeated menu is the same object. For a new group
												// the index equals the size, so add appends. In the
												// example, row (B,z,3) raises the index to 1 while
												// the size is 1, so it takes the add branch.
												if (settingsMenuIndex >= 0 && settingsMenuIndex < settingsSubmenu.size())
												{
													settingsSubmenu.remove(settingsMenuIndex);
													settingsSubmenu.add(settingsMenuIndex, settingsSubmenuArray);
												} else{
                                                    settingsSubmenu.add(settingsMenuIndex, settingsSubmenuArray);
                                                }
												// The same replace-or-append step for the counts
												// keeps settingsCount aligned index by index with
												// settingsSubmenu and settingsMenu.
												if (settingsMenuIndex >= 0 && settingsMenuIndex < settingsCount.size())
												{
													settingsCount.remove(settingsMenuIndex);
													settingsCount.add(settingsMenuIndex, settingsCountArray);
												} else{
                                                    settingsCount.add(settingsMenuIndex, settingsCountArray);
                                                }
											}
											// Remembered for the next row's group comparison. The
											// first row never compares against it because it takes
											// the isFirst branch.
											prevSettingsMenu = settingsMenuString;
										} while (cursor.moveToNext());
									} else {
										Log.i("KnoxUsageLogPro", "Settings: cursor not null but count 0");
									}
									cursor.close();
								}

								ArrayList<String> packageName = new ArrayList<String>();
								ArrayList<String> foregroundTime = new ArrayList<String>();
								// An empty app_usage string or a null parse result leaves both the
								// package and foreground-time lists null rather than empty. On
								// success, index 0 holds package names and index 1 their
								// foreground times.
								if (appUsage.isEmpty() == false) {
									ArrayList<ArrayList<String>> appUsageList = KnoxUsageUtils.parseAppUsage(appUsage);
									if (appUsageList != null) {
										packageName = appUsageList.get(0);
										foregroundTime = appUsageList.get(1);
									} else {
										packageName = null;
										foregroundTime = null;
									}
								} else {
									packageName = null;
									foregroundTime = null;
								}

								// Build the usage entry for this container
								KnoxUsageInfo knoxUsageInfo = new KnoxUsageInfo();
								knoxUsageInfo.setContainerId(containerId);
								knoxUsageInfo.setContainerStatus(containerStatus);
								knoxUsageInfo.setStartOfWeek(startOfWeek);
								knoxUsageInfo.setUsageTime(usageTime);
								knoxUsageInfo.setCreationTime(creationTime);
								knoxUsageInfo.setLockscreenCount(lockscreenCount);
								knoxUsageInfo.setKnoxIconCount(knoxIconCount);
								knoxUsageInfo.setNotifPanelCount(notifPanelCount);
								knoxUsageInfo.setTotalEntranceCount(totalEntranceCount);
								knoxUsageInfo.setMenu(settingsMenu);
								knoxUsageInfo.setSubmenu(settingsSubmenu);
								knoxUsageInfo.setCount(settingsCount);
								knoxUsageInfo.setPackageName(packageName);
								knoxUsageInfo.setForegroundTime(foregroundTime);

								// Get deletion time from SharedPreference
								if (2 == containerStatus) {
									long deletionTime = KnoxUsageSharedPrefUtils.getDeletionTime(KnoxUsageMonitorService.getContext(),String.valueOf(containerId), creationTime);
									knoxUsageInfo.setDeletionTime(deletionTime);
								} else {
									knoxUsageInfo.setDeletionTime(KnoxUsageMonitorService.DEFAULT_DELETION_TIME);
								}
								knoxUploadRequests.add(knoxUsageInfo);

							} while (launchTableCursor.moveToNext());

						} else {
							Log.i("KnoxUsageLogPro", "Launch: cursor not null but count 0");
						}
						launchTableCursor.close();
					}
				} else {
					//First time upload. Read data from Persona list manager
					Log.i("KnoxUsageLogPro", "processKnoxUsagelUploadRunnable : first time upload. Read from Persona list and upload");			
					
					// A first upload has no stored history, so each container from the persona
					// service becomes an entry with zero counts and null settings and app lists.
					// Its period start and creation time are both set to the current time, and no
					// deletion time is set on these entries.
					PersonaManager personaManager = (PersonaManager) KnoxUsageMonitorService.getContext().getSystemService("persona");
					List<PersonaInfo> personaList = personaManager.getPersonas(true);					
					long currentTime = KnoxUsageTimeManager.getCurrentTime(KnoxUsageMonitorService.getContext());
					
					// A null persona list leaves the request list empty, so nothing is sent.
					if(personaList != null){
						for (PersonaInfo personaInfo : personaList) {							
							String personaId = String.valueOf(personaInfo.getId());
							int containerStatus = 0;
							long startOfWeek = currentTime;
							long usageTime = 0;
							long creationTime = currentTime;
							int lockscreenCount = 0, totalEntranceCount = 0;
							int knoxIconCount = 0, notifPanelCount = 0;
							ArrayList<String> settingsMenu = null;
							ArrayList<ArrayList<String>> settingsSubmenu = null;
							ArrayList<ArrayList<Integer>> settingsCount = null;
							ArrayList<String> packageName = null;
							ArrayList<String> foregroundTime = null;
							KnoxUsageInfo knoxUsageInfo = new KnoxUsageInfo();
							knoxUsageInfo.setContainerId(personaId);
							knoxUsageInfo.setContainerStatus(containerStatus);
							knoxUsageInfo.setStartOfWeek(startOfWeek);
							knoxUsageInfo.setUsageTime(usageTime);
							knoxUsageInfo.setCreationTime(creationTime);
							knoxUsageInfo.setLockscreenCount(lockscreenCount);
							knoxUsageInfo.setKnoxIconCount(knoxIconCount);
							knoxUsageInfo.setNotifPanelCount(notifPanelCount);
							knoxUsageInfo.setTotalEntranceCount(totalEntranceCount);
							knoxUsageInfo.setMenu(settingsMenu);
							knoxUsageInfo.setSubmenu(settingsSubmenu);
							knoxUsageInfo.setCount(settingsCount);
							knoxUsageInfo.setPackageName(packageName);
							knoxUsageInfo.setForegroundTime(foregroundTime);
							knoxUploadRequests.add(knoxUsageInfo);
						}
					}
				}
				
				// The list is created non-null above. An empty list, from no launch rows or no
				// personas, skips the network call and only logs.
				if (knoxUploadRequests != null
						&& knoxUploadRequests.size() > 0) {
					createAndUploadJsonRequest(knoxUploadRequests, isFirstUpload);
				} else {
					Log.i("KnoxUsageLogPro", "UploadKnoxUsageModule : No entries in Pending table.");
				}

				Log.i("KnoxUsageLogPro", "UploadKnoxUsageModule : processUpload() Completed.");
				setUploadInProgress(false);
			}

			// Converts the entries to JSON and posts them. A null JSON body or a null address is
			// turned into an exception so the same catch logs both cases. Any exception from the
			// REST call is caught here too, so run still goes on to clear the in-progress flag.
			private void createAndUploadJsonRequest(
					List<KnoxUsageInfo> knoxUploadRequests, boolean isFirstTime) {
				try {
					Log.i("KnoxUsageLogPro", "createAndUploadJsonRequest");
					JSONObject uploadRequestJSON = DataManager.compriseKnoxUsageUploadRequest(knoxUploadRequests);
					if (uploadRequestJSON == null) {
						KnoxLog.d("In UploadKnoxUsagelLogModule, json REQUEST data is null ");
						throw new Exception();
					}
					Log.i("KnoxUsageLogPro", "createAndUploadJsonRequest jason value: " +uploadRequestJSON.toString());
					String serverAddress = getServerAdress(KnoxUsageMonitorService.getContext());
					if (serverAddress == null) {
						KnoxLog.d("UploadKnoxUsageModule.processUpload(). Exception. Knox HTTPS Server Addr :" + serverAddress);
						throw new Exception("Can't get Server Address.");
					}
					Log.i("KnoxUsageLogPro", "server add: " +serverAddress);
					KnoxLog.d("In UploadKnoxUsageModule, ELM HTTPS Server Addr : " + serverAddress);
					// The API path is appended to the host chosen by getServerAdress; isFirstTime
					// is passed straight through to NetworkManager.
					NetworkManager.callRestAPI("HTTPS://" + serverAddress+ "/knoxlog/api/ContainerUsage/", uploadRequestJSON, isFirstTime);
				} catch (Exception e) {
					KnoxLog.d("UploadKnoxUsagelLogModule : processUpload() has Exception.");
					e.printStackTrace();
				}
			}

			/**
			 * This method will get the HTTPS server address.
			 * 
			 * @return The Https server address.
			 */
			private String getServerAdress(Context context) {
				// Picks one of four hosts from two checks. The country-code test selects the
				// regional pair, and isProductShip selects production or test within that pair.
				String serverAddress = null;
				if (isChinaModel()) {
					KnoxLog.d("UploadKnoxUsagelLogModule : getServerAdress() : China model");
					if (KnoxUsageUtils.isProductShip(KnoxUsageMonitorService.getContext())) {
						serverAddress = "primary-collector-r2.example";
					} else {
						serverAddress = "test-collector-r2.example";
					}
				} else {
					KnoxLog.d("UploadKnoxUsagelLogModule : getServerAdress() : Non China model");
					if (KnoxUsageUtils.isProductShip(KnoxUsageMonitorService.getContext())) {
						serverAddress = "primary-collector.example";
					} else {
						serverAddress = "test-collector.example";
					}
				}
				return serverAddress;
			}

			/**
			 * This method will check China model or not.
			 * @return True if model is China. False if non model is non China.
			 */
			private boolean isChinaModel() {
				boolean isChina = false;
				// Reads the CSC country code system property and compares it with "China",
				// ignoring case. Any other value gives false.
				String countryCode = SystemProperties.get("ro.csc.country_code");
				if (countryCode != null) {
					if (countryCode.equalsIgnoreCase("China")) {
						KnoxLog.d("UploadKnoxUsagelLogModule : isChinaModel() : true");
						isChina = true;
					}
				}
				return isChina;
			}
		};


		// All collection and upload work runs on a new named thread, so processUpload returns at
		// once without waiting for the result.
		Thread thread = new Thread(processKnoxUsagelUploadRunnable,
				"processUploadThread");
		thread.start();
	}
}
