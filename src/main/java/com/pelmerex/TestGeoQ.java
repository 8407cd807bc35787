package com.pelmerex;

import soa.api.common.services.Count;
import soa.api.group.UserGroup_CreateService;
import soa.api.group.UserGroup_DeleteService;
import soa.api.group.UserGroup_FindGroupnameService;
import soa.api.group.UserGroup_JoinService;
import soa.api.group.UserGroup_LeaveService;
import soa.api.group.UserGroup_ListService;
import soa.api.group.UserGroup_SubscriptionService;
import soa.api.place.Place_CountService;
import soa.api.place.Place_CreateService;
import soa.api.place.Place_FindPlacenameService;
import soa.api.place.Place_InfoService;
import soa.api.place.Place_ListService;
import soa.api.place.Place_NearbyService;
import soa.api.place.Place_UpdateService;
import soa.api.user.Account;
import soa.api.user.Data;
import soa.api.user.User_CreateAnonymousService;
import soa.api.user.User_CreateService;
import soa.api.user.User_DeleteService;
import soa.api.user.User_FindUsernameService;
import soa.api.user.User_InfoService;
import soa.api.user.User_ListService;
import soa.api.user.User_NearbyService;
import soa.api.user.User_UpdateService;

public class TestGeoQ {

	public static void main(String[] args) {
		// The class declares no constructor, so this only creates an instance. None of the demo
		// methods below run unless they are called explicitly.
		new TestGeoQ();
	}
	
	/*
	 * Initialization step
	 */
	
	private void initialize() throws Exception {
		
		/*
		 * There are values that should not be saved in source code. 
		 * For example the API key and the project identifer.
		 * Consider a more secure way to use this params 
		 */
		
		GeoQSDK.getInstance().initialize("my-project-id", "my-assigned-apikey", new CallbackListener() {
			
			// The response is ignored. Later calls reach the SDK again through
			// GeoQSDK.getInstance() rather than through anything kept from here.
			@Override
			public void onSuccess(Object response) {
				
			}
			
			@Override
			public void onError(Error error) {			
				// Error here is not java.lang.Error. A type visible in this scope shadows it and
				// supplies getCode(). A code of 12 with message "x" prints as "12 - x".
				System.out.println(error.getCode() +  " - "  + error.getMessage());
			}
		});
	}
	
	/*
	 * Application Authentication
	 */
	
	private void loginAsApplication() throws Exception {
		
		/*
		 * There are values that should not be saved in source code. 
		 * For example the API key and the secret key.
		 * Consider a more secure way to use this params 
		 */
		
		GeoQSDK.getInstance().initialize("my-project-id", "my-assigned-apikey", new CallbackListener() {
			
			@Override
			public void onSuccess(Object response) {
				
				// This login is issued from inside onSuccess, so the application login starts only
				// after initialize has reported success. If initialize fails, the call ends at the
				// outer onError and no login is attempted.
				GeoQSDK.getInstance().loginAsApplication("my-assigned-secretkey", new CallbackListener() {
					
					@Override
					public void onSuccess(Object response) {
						
					}
					
					@Override
					public void onError(Error error) {
						
						// Login failures print in the same "code - message" form as initialize
						// failures below.
						System.out.println(error.getCode() +  " - "  + error.getMessage());
					}
				});
				
			}
			
			@Override
			public void onError(Error error) {			
				System.out.println(error.getCode() +  " - "  + error.getMessage());
			}
		});
	}
	
	/*
	 * Device authentication
	 */
	
	private void loginAsDevice() throws Exception {
		
		/*
		 * You must call GeoQSDK.getInstance().initialize(...) before
		 */
		
		/*
		 * There are values that should not be saved in source code. 
		 * For example the refresh token
		 * Consider a more secure way to use this params 
		 */
		
		GeoQSDK.getInstance().loginAsDevice("my-assigned-refreshToken", new CallbackListener() {
			
			@Override
			public void onSuccess(Object response) {
				
			}
			
			@Override
			public void onError(Error error) {			
				System.out.println(error.getCode() +  " - "  + error.getMessage());
			}
		});
	}
	
	/*
	 * User authentication
	 */
	
	private void loginAsUser() throws Exception {
		
		/*
		 * You must call GeoQSDK.getInstance().initialize(...) before
		 */
		
		/*
		 * There are values that should not be saved in source code. 
		 * For example the username and the password
		 * Consider a more secure way to use this params 
		 */
		
		final String USERNAME = "username";
		final String PASSWORD = "password";
		
		GeoQSDK.getInstance().loginAsUser(USERNAME, PASSWORD, new CallbackListener() {
			
			@Override
			public void onSuccess(Object response) {
				
			}
			
			@Override
			public void onError(Error error) {			
				System.out.println(error.getCode() +  " - "  + error.getMessage());
			}
		});
	}
	
	/*
	 * Anonymous user creation
	 */
	
	private void soaApiUserAnonymousUserCreation() throws Exception {
		
		/*
		 * You must open a previous session that authenticates your app
		 */
		
		User_CreateAnonymousService.NewInstance.getInputData()
		.setDeviceId("deviceID value")
		.setDevice("Samsung S4")
		.setPlatform("android")
		.setVersion("4.1.2")
		.execute(GeoQSDK.getInstance().getConfig().getAuth(), new CallbackListener() {
			
			// The auth argument above is evaluated when execute is called, so the app session this
			// method needs must already be open before it runs.
			@Override
			public void onSuccess(Object response) {
				
				// The response arrives as Object, so each callback casts it to the ParametersOut
				// of its own service. Copying this callback to another service without changing
				// the cast throws ClassCastException.
				Data mobileData = ((User_CreateAnonymousService.ParametersOut)response).getMessage().getData();
				
				/*
				 * Store the next data for future needs.
				 */
				
				System.out.println(mobileData.getResourceId());
				// This refresh token is the kind of value loginAsDevice takes as its first
				// argument. The resource identifier is what the info, update and delete calls
				// expect.
				System.out.println(mobileData.getRefreshToken());
			}
			
			// On a warning the ticket is read from the message instead of Data, using the same
			// ParametersOut cast as onSuccess.
			@Override
			public void onWarning(Object response) {
				
				// A warning carries a ticket that is used to log in as device
				String ticket = ((User_CreateAnonymousService.ParametersOut)response).getMessage().getTicket();
				
				// The ticket goes where loginAsDevice otherwise receives a refresh token, so this
				// warning path opens a device session without a stored token.
				GeoQSDK.getInstance().loginAsDevice(ticket, new CallbackListener() {
					
					@Override
					public void onSuccess(Object response) {
					
					}
					
					@Override
					public void onError(Error error) {			
						System.out.println(error.getCode() +  " - "  + error.getMessage());
					}
				});
			}
			
			@Override
			public void onError(Error error) {
				System.out.println(error.getCode() +  " - "  + error.getMessage());
			}
		});
	}
	
	/*
	 * User creation
	 */
	
	private void soaApiUserCreation() throws Exception {
		
		/*
		 * You must call GeoQSDK.getInstance().initialize(...) before
		 */
		
		User_CreateService.NewInstance.getInputData()
		.setDeviceId("deviceID value")
		.setDevice("Samsung S4")
		.setPlatform("android")
		.setVersion("4.1.2")
		.setUsername("username")
		.setPassword("password")
		.setEmail("email-account@domain.com")
		.execute(GeoQSDK.getInstance().getConfig().getAuth(), new CallbackListener() {
			
			@Override
			public void onSuccess(Object response) {
				
				// Only the resource identifier is read here. Unlike anonymous creation, no refresh
				// token is taken from this response.
				Data mobileData = ((User_CreateService.ParametersOut)response).getMessage().getData();
				
				/*
				 * Store the next data for future needs.
				 */
				
				System.out.println(mobileData.getResourceId());
				
			}
			
			@Override
			public void onError(Error error) {
				System.out.println(error.getCode() +  " - "  + error.getMessage());
			}
		});
	}
	
	/*
	 * User info
	 */
	
	private void soaApiUserInfo() throws Exception {
		
		/*
		 * You must call GeoQSDK.getInstance().initialize(...) before
		 */
		
		
		/*
		 * There are values that should not be saved in source code. 
		 * For example the resource identifier. You can this demo using your own identifier
		 */
		
		final String RESOURCE_ID = "saved-resourceId";
		
		// Pass the resource identifier that was stored after user creation.
		User_InfoService.NewInstance.getInputData()
		.setResourceId(RESOURCE_ID)
		.execute(GeoQSDK.getInstance().getConfig().getAuth(), new CallbackListener() {
			
			@Override
			public void onSuccess(Object response) {
				
				// The same getData() call yields an Account here but a Data in the creation calls,
				// because the type follows each service's ParametersOut.
				Account account = ((User_InfoService.ParametersOut)response).getMessage().getData();
				System.out.println(account.getEmail());
			}
			
			@Override
			public void onError(Error error) {			
				System.out.println(error.getCode() +  " - "  + error.getMessage());
			}
		});
	}
	
	/*
	 * User delete
	 */
	
	private void soaApiUserDelete() throws Exception {
		
		/*
		 * You must call GeoQSDK.getInstance().initialize(...) before
		 */
		
		
		/*
		 * There are values that should not be saved in source code. 
		 * For example the resource identifier. You can this demo using your own identifier
		 */
		
		final String RESOURCE_ID = "resourceId";
		
		User_DeleteService.NewInstance.getInputData()
		.setResourceId(RESOURCE_ID)
		.execute(GeoQSDK.getInstance().getConfig().getAuth(), new CallbackListener() {
			
			@Override
			public void onSuccess(Object response) {
				
			}
			
			@Override
			public void onError(Error error) {			
				System.out.println(error.getCode() +  " - "  + error.getMessage());
			}
		});
	}
	
	/*
	 * User update
	 */
	
	private void soaApiUserUpdate() throws Exception {
		
		/*
		 * You must call GeoQSDK.getInstance().initialize(...) before
		 */
		
		
		/*
		 * There are values that should not be saved in source code. 
		 * For example the resource identifier and the notifications token. You can this demo using your own identifier
		 */
		
		final String RESOURCE_ID = "resourceId";
		
		User_UpdateService.NewInstance.getInputData()
		.setResourceId(RESOURCE_ID)
		.setNotificationsToken("g3hj21ghj12g3g234h24g4")
		.execute(GeoQSDK.getInstance().getConfig().getAuth(), new CallbackListener() {
			
			@Override
			public void onSuccess(Object response) {
				
			}
			
			@Override
			public void onError(Error error) {			
				System.out.println(error.getCode() +  " - "  + error.getMessage());
			}
		});
	}
	
	/*
	 * User near location lookup
	 */
	
	private void soaApiUserNearby() throws Exception {
		
		/*
		 * You must call GeoQSDK.getInstance().initialize(...) before
		 */
		
		
		User_NearbyService.NewInstance.getInputData()
		.setLatitude("40.5")
		.setLongitude("-3.6")
		.setDistance("1000")
		.execute(GeoQSDK.getInstance().getConfig().getAuth(), new CallbackListener() {
			
			// Coordinates and distance are sent as strings, not numbers. A negative longitude such
			// as -3.6 lies west of the prime meridian.
			@Override
			public void onSuccess(Object response) {
				
				((User_NearbyService.ParametersOut)response).getMessage().getData();
			}
			
			@Override
			public void onError(Error error) {			
				System.out.println(error.getCode() +  " - "  + error.getMessage());
			}
		});
	}
	
	/*
	 * User search by name
	 */
	
	private void soaApiUserFindUsersByName() throws Exception {
		
		/*
		 * You must call GeoQSDK.getInstance().initialize(...) before
		 */
		
		
		User_FindUsernameService.NewInstance.getInputData()
		.setName("nameToSearchFor")
		.execute(GeoQSDK.getInstance().getConfig().getAuth(), new CallbackListener() {
			
			@Override
			public void onSuccess(Object response) {
				
				((User_FindUsernameService.ParametersOut)response).getMessage().getData();
			}
			
			@Override
			public void onError(Error error) {			
				System.out.println(error.getCode() +  " - "  + error.getMessage());
			}
		});
	}
	
	/*
	 * User list
	 */
	
	private void soaApiUserList() throws Exception {
		
		/*
		 * You must call GeoQSDK.getInstance().initialize(...) before
		 */
		
		User_ListService.NewInstance.getInstance()
		.execute(GeoQSDK.getInstance().getConfig().getAuth(), null, new CallbackListener() {
			
			// The list, subscription and count services are obtained with getInstance() and pass
			// null as the second execute argument, instead of building input through
			// getInputData().
			@Override
			public void onSuccess(Object response) {
				
				((User_ListService.ParametersOut)response).getMessage().getData();
			}
			
			@Override
			public void onError(Error error) {			
				System.out.println(error.getCode() +  " - "  + error.getMessage());
			}
		});
	}

	/*
	 * UserGroup creation
	 */
	
	private void soaApiUserGroupCreation() throws Exception {
		
		/*
		 * You must call GeoQSDK.getInstance().initialize(...) before
		 */
		
		
		UserGroup_CreateService.NewInstance.getInputData()
		.setName("groupName")
		.setDescription("Description")
		.execute(GeoQSDK.getInstance().getConfig().getAuth(), new CallbackListener() {
			
			// The resource identifier read here is what deletion, join and leave take as the group
			// identifier. It is discarded unless stored.
			@Override
			public void onSuccess(Object response) {
				
				((UserGroup_CreateService.ParametersOut)response).getMessage().getData().getResourceId();
			}
			
			@Override
			public void onError(Error error) {			
				System.out.println(error.getCode() +  " - "  + error.getMessage());
			}
		});
	}
	
	/*
	 * UserGroup deletion
	 */
	
	private void soaApiUserGroupDeletion() throws Exception {
		
		/*
		 * You must call GeoQSDK.getInstance().initialize(...) before
		 */
		
		
		/*
		 * There are values that should not be saved in source code. 
		 * For example the resource identifier. You can this demo using your own identifier
		 */
		
		final String RESOURCE_ID = "groupResourceId";
		
		UserGroup_DeleteService.NewInstance.getInputData()
		.setResourceId(RESOURCE_ID)
		.execute(GeoQSDK.getInstance().getConfig().getAuth(), new CallbackListener() {
			
			@Override
			public void onSuccess(Object response) {
				
			}
			
			@Override
			public void onError(Error error) {			
				System.out.println(error.getCode() +  " - "  + error.getMessage());
			}
		});
	}
	
	/*
	 * UserGroup join user
	 */
	
	private void soaApiUserGroupJoin() throws Exception {
		
		/*
		 * You must call GeoQSDK.getInstance().initialize(...) before
		 */
		
		
		/*
		 * There are values that should not be saved in source code. 
		 * For example the group and user resource identifier. You can this demo using your own identifiers
		 */
		
		final String GROUP_RESOURCE_ID = "groupResourceId";
		final String USER_RESOURCE_ID = "resourceId";
		
		// The group identifier goes in setResourceId and the user identifier in setId. Swapping
		// them passes the user where the group is expected.
		UserGroup_JoinService.NewInstance.getInputData()
		.setResourceId(GROUP_RESOURCE_ID)
		.setId(USER_RESOURCE_ID)
		.execute(GeoQSDK.getInstance().getConfig().getAuth(), new CallbackListener() {
			
			@Override
			public void onSuccess(Object response) {
				
			}
			
			@Override
			public void onError(Error error) {			
				System.out.println(error.getCode() +  " - "  + error.getMessage());
			}
		});
	}
	
	/*
	 * UserGroup leave user
	 */
	
	private void soaApiUserGroupLeave() throws Exception {
		
		/*
		 * You must call GeoQSDK.getInstance().initialize(...) before
		 */
		
		
		/*
		 * There are values that should not be saved in source code. 
		 * For example the group and user resource identifier. You can this demo using your own identifiers
		 */
		
		final String GROUP_RESOURCE_ID = "groupResourceId";
		final String USER_RESOURCE_ID = "resourceId";
		
		// This uses the same pairing as join: the group identifier in setResourceId and the user
		// identifier in setId.
		UserGroup_LeaveService.NewInstance.getInputData()
		.setResourceId(GROUP_RESOURCE_ID)
		.setId(USER_RESOURCE_ID)
		.execute(GeoQSDK.getInstance().getConfig().getAuth(), new CallbackListener() {
			
			@Override
			public void onSuccess(Object response) {
				
			}
			
			@Override
			public void onError(Error error) {			
				System.out.println(error.getCode() +  " - "  + error.getMessage());
			}
		});
	}
	
	/*
	 * UserGroup list
	 */
	
	private void soaApiUserGroupList() throws Exception {
		
		/*
		 * You must call GeoQSDK.getInstance().initialize(...) before
		 */
		
		UserGroup_ListService.NewInstance.getInstance()
		.execute(GeoQSDK.getInstance().getConfig().getAuth(), null, new CallbackListener() {
			
			@Override
			public void onSuccess(Object response) {
				
				((UserGroup_ListService.ParametersOut)response).getMessage().getData();
			}
			
			@Override
			public void onError(Error error) {			
				System.out.println(error.getCode() +  " - "  + error.getMessage());
			}
		});
	}
	
	/*
	 * UserGroup searh by name
	 */
	
	private void soaApiUserGroupFindGroupsByName() throws Exception {
		
		/*
		 * You must call GeoQSDK.getInstance().initialize(...) before
		 */
		
		
		UserGroup_FindGroupnameService.NewInstance.getInputData()
		.setName("groupName")
		.execute(GeoQSDK.getInstance().getConfig().getAuth(), new CallbackListener() {
			
			@Override
			public void onSuccess(Object response) {
				
				((UserGroup_FindGroupnameService.ParametersOut)response).getMessage().getData();
			}
			
			@Override
			public void onError(Error error) {			
				System.out.println(error.getCode() +  " - "  + error.getMessage());
			}
		});
	}
	
	/*
	 * UserGroup subscriptions
	 */
	
	private void soaApiUserGroupSubscriptions() throws Exception {
		
		/*
		 * You must call GeoQSDK.getInstance().initialize(...) before
		 */
		
		
		UserGroup_SubscriptionService.NewInstance.getInstance()
		.execute(GeoQSDK.getInstance().getConfig().getAuth(), null, new CallbackListener() {
			
			@Override
			public void onSuccess(Object response) {
				
				((UserGroup_SubscriptionService.ParametersOut)response).getMessage().getData();
			}
			
			@Override
			public void onError(Error error) {			
				System.out.println(error.getCode() +  " - "  + error.getMessage());
			}
		});
	}
	
	/*
	 * Place creation
	 */
	
	private void soaApiPlaceCreation() throws Exception {
		
		/*
		 * You must open a previous session that authenticates your app
		 */
		
		
		Place_CreateService.NewInstance.getInputData()
		.setName("placeName")
		.setDescription("placeDescription")
		.execute(GeoQSDK.getInstance().getConfig().getAuth(), new CallbackListener() {
			
			// The place resource identifier read here is what info and update take. It is
			// discarded unless stored.
			@Override
			public void onSuccess(Object response) {
				
				((Place_CreateService.ParametersOut)response).getMessage().getData().getResourceId();
			}
			
			@Override
			public void onError(Error error) {			
				System.out.println(error.getCode() +  " - "  + error.getMessage());
			}
		});
	}
	
	/*
	 * Place info
	 */
	
	private void soaApiPlaceInfo() throws Exception {
		
		/*
		 * You must open a previous session that authenticates your app
		 */
		
		/*
		 * There are values that should not be saved in source code. 
		 * For example the place resource identifier. You can this demo using your own identifier
		 */
		
		final String PLACE_RESOURCE_ID = "resourceId";
		
		Place_InfoService.NewInstance.getInputData()
		.setResourceId(PLACE_RESOURCE_ID)
		.execute(GeoQSDK.getInstance().getConfig().getAuth(), new CallbackListener() {
			
			@Override
			public void onSuccess(Object response) {
				
				((Place_InfoService.ParametersOut)response).getMessage().getData();
			}
			
			@Override
			public void onError(Error error) {			
				System.out.println(error.getCode() +  " - "  + error.getMessage());
			}
		});
	}
	
	/*
	 * Place update
	 */
	
	private void soaApiPlaceUpdate() throws Exception {
		
		/*
		 * You must open a previous session that authenticates your app
		 */
		
		/*
		 * There are values that should not be saved in source code. 
		 * For example the place resource identifier. You can this demo using your own identifier
		 */
		
		final String PLACE_RESOURCE_ID = "resourceId";
		
		Place_UpdateService.NewInstance.getInputData()
		.setResourceId(PLACE_RESOURCE_ID)
		.setDescription("new description")
		.execute(GeoQSDK.getInstance().getConfig().getAuth(), new CallbackListener() {
			
			@Override
			public void onSuccess(Object response) {
				
			}
			
			@Override
			public void onError(Error error) {			
				System.out.println(error.getCode() +  " - "  + error.getMessage());
			}
		});
	}
	
	/*
	 * Place list
	 */
	
	private void soaApiPlaceList() throws Exception {
		
		/*
		 * You must open a previous session that authenticates your app
		 */
		
		
		Place_ListService.NewInstance.getInstance()
		.execute(GeoQSDK.getInstance().getConfig().getAuth(), null, new CallbackListener() {
			
			@Override
			public void onSuccess(Object response) {
				
				((Place_ListService.ParametersOut)response).getMessage().getData();
			}
			
			@Override
			public void onError(Error error) {			
				System.out.println(error.getCode() +  " - "  + error.getMessage());
			}
		});
	}
	
	/*
	 * Place near by
	 */
	
	private void soaApiPlaceNearBy() throws Exception {
		
		/*
		 * You must open a previous session that authenticates your app
		 */
		
		
		Place_NearbyService.NewInstance.getInputData()
		.setLatitude("40.5")
		.setLongitude("-3.6")
		.setDistance("5000")
		.execute(GeoQSDK.getInstance().getConfig().getAuth(), new CallbackListener() {
			
			// This uses the same string form as the user lookup, with a distance of "5000" instead
			// of "1000".
			@Override
			public void onSuccess(Object response) {
				
				((Place_NearbyService.ParametersOut)response).getMessage().getData();
			}
			
			@Override
			public void onError(Error error) {			
				System.out.println(error.getCode() +  " - "  + error.getMessage());
			}
		});
	}
	
	/*
	 * Place search by name
	 */
	
	private void soaApiPlaceFindByPlaceName() throws Exception {
		
		/*
		 * You must open a previous session that authenticates your app
		 */
		
		
		Place_FindPlacenameService.NewInstance.getInputData()
		.setName("planeName")
		.execute(GeoQSDK.getInstance().getConfig().getAuth(), new CallbackListener() {
			
			@Override
			public void onSuccess(Object response) {
				
				((Place_FindPlacenameService.ParametersOut)response).getMessage().getData();
			}
			
			@Override
			public void onError(Error error) {			
				System.out.println(error.getCode() +  " - "  + error.getMessage());
			}
		});
	}
	
	/*
	 * Place count
	 */
	
	private void soaApiPlaceCount() throws Exception {
		
		/*
		 * You must open a previous session that authenticates your app
		 */
		
		Place_CountService.NewInstance.getInstance()
		.execute(GeoQSDK.getInstance().getConfig().getAuth(), null, new CallbackListener() {
			
			@Override
			public void onSuccess(Object response) {
				
				Count count = ((Place_CountService.ParametersOut)response).getMessage().getData();
				// getTotalItems() gives the count directly, so no list has to be fetched to know
				// how many places exist.
				System.out.println(count.getTotalItems());
			}
			
			@Override
			public void onError(Error error) {			
				System.out.println(error.getCode() +  " - "  + error.getMessage());
			}
		});
	}
}
