/*
 * Stand-in for the game engine, a native library in C++ that is not part of this project.
 * One JNI function for every native method of the Java code: each prints one line, "engine: ",
 * the call and its arguments (strings and numbers as they are, achievements and Google+ players by
 * their fields, other objects as "object" or "null"), and returns what lets the Java go on. It calls
 * no Java method itself.
 * Built by the pom with gcc into target/native/libgame.so.
 * When the environment names a file in ENGINE_LOG, each line goes there too, for tests to read.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <pthread.h>

static pthread_mutex_t out_lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *line;
static char *text;
static size_t size;

static void put_string(JNIEnv *env, jstring s)
{
	if (s == NULL) { fputs("null", line); return; }
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	fputs(c, line);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

static void begin(const char *call)
{
	pthread_mutex_lock(&out_lock);
	line = open_memstream(&text, &size);
	fprintf(line, "engine: %s(", call);
}

static void end(void)
{
	fputs(")\n", line);
	fclose(line);
	fputs(text, stdout);
	fflush(stdout);
	const char *log = getenv("ENGINE_LOG");
	FILE *f = log != NULL ? fopen(log, "a") : NULL;
	if (f != NULL) {
		fputs(text, f);
		fclose(f);
	}
	free(text);
	pthread_mutex_unlock(&out_lock);
}

JNIEXPORT void JNICALL Java_com_zaldelix_thieves_BranchHelper_onBranchCreated(JNIEnv *env, jobject self)
{
	begin("BranchHelper.onBranchCreated");
	end();
}

JNIEXPORT void JNICALL Java_com_zaldelix_thieves_BranchHelper_onBranchParams(JNIEnv *env, jobject self, jstring params)
{
	begin("BranchHelper.onBranchParams");
	put_string(env, params);
	end();
}

JNIEXPORT void JNICALL Java_com_zaldelix_thieves_ThievesView_nativeIronSourceOfferwallCreated(JNIEnv *env, jobject self, jobject offerwall)
{
	begin("ThievesView.nativeIronSourceOfferwallCreated");
	fputs(offerwall == NULL ? "null" : "object", line);
	end();
}

JNIEXPORT jboolean JNICALL Java_com_zf_ZActivities_nativeShouldChangeText(JNIEnv *env, jobject self, jstring text, jstring char_, jint dest, jint len)
{
	begin("ZActivities.nativeShouldChangeText");
	put_string(env, text);
	fputs(", ", line);
	put_string(env, char_);
	fputs(", ", line);
	fprintf(line, "%d", (int)dest);
	fputs(", ", line);
	fprintf(line, "%d", (int)len);
	end();
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_zf_ZActivities_systemOKCancelPopupFinished(JNIEnv *env, jobject self, jboolean isOK)
{
	begin("ZActivities.systemOKCancelPopupFinished");
	fputs(isOK ? "true" : "false", line);
	end();
}

JNIEXPORT void JNICALL Java_com_zf_ZActivities_systemPopupCanceled(JNIEnv *env, jobject self)
{
	begin("ZActivities.systemPopupCanceled");
	end();
}

JNIEXPORT void JNICALL Java_com_zf_ZActivities_systemTextPopupCancelled(JNIEnv *env, jobject self)
{
	begin("ZActivities.systemTextPopupCancelled");
	end();
}

JNIEXPORT void JNICALL Java_com_zf_ZActivities_systemTextPopupFinished(JNIEnv *env, jobject self, jstring text)
{
	begin("ZActivities.systemTextPopupFinished");
	put_string(env, text);
	end();
}

JNIEXPORT jboolean JNICALL Java_com_zf_ZRenderer_nativeBackPressed(JNIEnv *env, jobject self)
{
	begin("ZRenderer.nativeBackPressed");
	end();
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_zf_ZRenderer_nativeMenuPressed(JNIEnv *env, jobject self)
{
	begin("ZRenderer.nativeMenuPressed");
	end();
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_zf_ZRenderer_nativeDrawFrame(JNIEnv *env, jobject self, jlong deltaTime)
{
	begin("ZRenderer.nativeDrawFrame");
	fprintf(line, "%lld", (long long)deltaTime);
	end();
}

JNIEXPORT void JNICALL Java_com_zf_ZRenderer_nativeEmulateResolution(JNIEnv *env, jobject self, jint width, jint height)
{
	begin("ZRenderer.nativeEmulateResolution");
	fprintf(line, "%d", (int)width);
	fputs(", ", line);
	fprintf(line, "%d", (int)height);
	end();
}

JNIEXPORT void JNICALL Java_com_zf_ZRenderer_nativeOnDestroy(JNIEnv *env, jobject self)
{
	begin("ZRenderer.nativeOnDestroy");
	end();
}

JNIEXPORT void JNICALL Java_com_zf_ZRenderer_nativeOnPause(JNIEnv *env, jobject self)
{
	begin("ZRenderer.nativeOnPause");
	end();
}

JNIEXPORT void JNICALL Java_com_zf_ZRenderer_nativeOnResume(JNIEnv *env, jobject self)
{
	begin("ZRenderer.nativeOnResume");
	end();
}

JNIEXPORT void JNICALL Java_com_zf_ZRenderer_nativePassAccelerometer(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z)
{
	begin("ZRenderer.nativePassAccelerometer");
	fprintf(line, "%g", (double)x);
	fputs(", ", line);
	fprintf(line, "%g", (double)y);
	fputs(", ", line);
	fprintf(line, "%g", (double)z);
	end();
}

JNIEXPORT void JNICALL Java_com_zf_ZRenderer_nativePassTouch(JNIEnv *env, jobject self, jfloat x, jfloat y, jint finger, jint type)
{
	begin("ZRenderer.nativePassTouch");
	fprintf(line, "%g", (double)x);
	fputs(", ", line);
	fprintf(line, "%g", (double)y);
	fputs(", ", line);
	fprintf(line, "%d", (int)finger);
	fputs(", ", line);
	fprintf(line, "%d", (int)type);
	end();
}

JNIEXPORT void JNICALL Java_com_zf_ZRenderer_nativeResetEmulatedResolution(JNIEnv *env, jobject self)
{
	begin("ZRenderer.nativeResetEmulatedResolution");
	end();
}

JNIEXPORT void JNICALL Java_com_zf_ZRenderer_nativeRestoreState(JNIEnv *env, jobject self, jobject state)
{
	begin("ZRenderer.nativeRestoreState");
	fputs(state == NULL ? "null" : "object", line);
	end();
}

JNIEXPORT void JNICALL Java_com_zf_ZRenderer_nativeSaveState(JNIEnv *env, jobject self, jobject state)
{
	begin("ZRenderer.nativeSaveState");
	fputs(state == NULL ? "null" : "object", line);
	end();
}

JNIEXPORT void JNICALL Java_com_zf_ZRenderer_nativeSurfaceChanged(JNIEnv *env, jobject self, jlong surfaceWidth, jlong surfaceHeight)
{
	begin("ZRenderer.nativeSurfaceChanged");
	fprintf(line, "%lld", (long long)surfaceWidth);
	fputs(", ", line);
	fprintf(line, "%lld", (long long)surfaceHeight);
	end();
}

JNIEXPORT void JNICALL Java_com_zf_ZRenderer_nativeSurfaceCreated(JNIEnv *env, jobject self)
{
	begin("ZRenderer.nativeSurfaceCreated");
	end();
}

JNIEXPORT void JNICALL Java_com_zf_ZRenderer_nativeViewCreated(JNIEnv *env, jobject self, jobject manager, jobject assetManager)
{
	begin("ZRenderer.nativeViewCreated");
	fputs(manager == NULL ? "null" : "object", line);
	fputs(", ", line);
	fputs(assetManager == NULL ? "null" : "object", line);
	end();
}

JNIEXPORT void JNICALL Java_com_zf_ZURLLoader_nativeAsyncLoadFinished(JNIEnv *env, jobject self, jbyteArray data, jint callbackId, jint statusCode)
{
	begin("ZURLLoader.nativeAsyncLoadFinished");
	if (data == NULL) fputs("null", line); else fprintf(line, "byte[%d]", (int)(*env)->GetArrayLength(env, data));
	fputs(", ", line);
	fprintf(line, "%d", (int)callbackId);
	fputs(", ", line);
	fprintf(line, "%d", (int)statusCode);
	end();
}

JNIEXPORT void JNICALL Java_com_zf_pushes_ZPushes_pushRegIdReceived(JNIEnv *env, jclass cls, jstring rId)
{
	begin("ZPushes.pushRegIdReceived");
	put_string(env, rId);
	end();
}

JNIEXPORT void JNICALL Java_com_zf_pushes_ZPushes_remoteNotificationReceived(JNIEnv *env, jclass cls, jboolean notRegistered)
{
	begin("ZPushes.remoteNotificationReceived");
	fputs(notRegistered ? "true" : "false", line);
	end();
}

JNIEXPORT void JNICALL Java_com_zf_rewards_Rewards_nativeRewardsEventFailed(JNIEnv *env, jobject self, jstring eventName)
{
	begin("Rewards.nativeRewardsEventFailed");
	put_string(env, eventName);
	end();
}

JNIEXPORT void JNICALL Java_com_zf_rewards_Rewards_nativeRewardsEventFinished(JNIEnv *env, jobject self, jstring content, jboolean needReward)
{
	begin("Rewards.nativeRewardsEventFinished");
	put_string(env, content);
	fputs(", ", line);
	fputs(needReward ? "true" : "false", line);
	end();
}

JNIEXPORT void JNICALL Java_com_zf_rewards_Rewards_nativeRewardsOnContent(JNIEnv *env, jobject self, jstring contentId, jint rewardValue)
{
	begin("Rewards.nativeRewardsOnContent");
	put_string(env, contentId);
	fputs(", ", line);
	fprintf(line, "%d", (int)rewardValue);
	end();
}

JNIEXPORT void JNICALL Java_com_zf_rewards_Rewards_nativeRewardsOnHideInterstitial(JNIEnv *env, jobject self)
{
	begin("Rewards.nativeRewardsOnHideInterstitial");
	end();
}

JNIEXPORT void JNICALL Java_com_zf_rewards_Rewards_nativeRewardsOnShowInterstitial(JNIEnv *env, jobject self)
{
	begin("Rewards.nativeRewardsOnShowInterstitial");
	end();
}

JNIEXPORT void JNICALL Java_com_zf_rewards_Rewards_nativeRewardsStartChallenge(JNIEnv *env, jobject self, jstring challengeName, jint challengeLevel, jint innerResourcesTimeEsq, jint outerResourcesTimeEsq)
{
	begin("Rewards.nativeRewardsStartChallenge");
	put_string(env, challengeName);
	fputs(", ", line);
	fprintf(line, "%d", (int)challengeLevel);
	fputs(", ", line);
	fprintf(line, "%d", (int)innerResourcesTimeEsq);
	fputs(", ", line);
	fprintf(line, "%d", (int)outerResourcesTimeEsq);
	end();
}

JNIEXPORT void JNICALL Java_com_zf_socialgamingnetwork_ZFacebook_friendsListLoaded(JNIEnv *env, jobject self, jobject friends)
{
	begin("ZFacebook.friendsListLoaded");
	fputs(friends == NULL ? "null" : "object", line);
	end();
}

JNIEXPORT void JNICALL Java_com_zf_socialgamingnetwork_ZFacebook_inviteError(JNIEnv *env, jobject self)
{
	begin("ZFacebook.inviteError");
	end();
}

JNIEXPORT void JNICALL Java_com_zf_socialgamingnetwork_ZFacebook_inviteSent(JNIEnv *env, jobject self)
{
	begin("ZFacebook.inviteSent");
	end();
}

JNIEXPORT void JNICALL Java_com_zf_socialgamingnetwork_ZFacebook_onFailedToLogin(JNIEnv *env, jobject self)
{
	begin("ZFacebook.onFailedToLogin");
	end();
}

JNIEXPORT void JNICALL Java_com_zf_socialgamingnetwork_ZFacebook_onLoggedIn(JNIEnv *env, jobject self, jstring accessToken)
{
	begin("ZFacebook.onLoggedIn");
	put_string(env, accessToken);
	end();
}

JNIEXPORT void JNICALL Java_com_zf_socialgamingnetwork_ZFacebook_onLoggedOut(JNIEnv *env, jobject self)
{
	begin("ZFacebook.onLoggedOut");
	end();
}

JNIEXPORT void JNICALL Java_com_zf_socialgamingnetwork_ZFacebook_userDataLoadError(JNIEnv *env, jobject self)
{
	begin("ZFacebook.userDataLoadError");
	end();
}

JNIEXPORT void JNICALL Java_com_zf_socialgamingnetwork_ZFacebook_userDataLoaded(JNIEnv *env, jobject self, jstring userId, jstring userName)
{
	begin("ZFacebook.userDataLoaded");
	put_string(env, userId);
	fputs(", ", line);
	put_string(env, userName);
	end();
}

JNIEXPORT void JNICALL Java_com_zf_socialgamingnetwork_ZFacebook_userInfoLoaded(JNIEnv *env, jobject self, jstring userId, jstring userName, jstring birthday, jstring gender)
{
	begin("ZFacebook.userInfoLoaded");
	put_string(env, userId);
	fputs(", ", line);
	put_string(env, userName);
	fputs(", ", line);
	put_string(env, birthday);
	fputs(", ", line);
	put_string(env, gender);
	end();
}

/* Prints a String field of an object the engine was handed (fields are read, no Java method is called). */
static void put_string_field(JNIEnv *env, jobject obj, const char *name)
{
	jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "Ljava/lang/String;");
	if (id == NULL) { (*env)->ExceptionClear(env); fputs("?", line); return; }
	put_string(env, (jstring)(*env)->GetObjectField(env, obj, id));
}

/* A ZGooglePlus player as "id, displayName, imageUrl", a local player with ", birthday, gender". */
static void put_player(JNIEnv *env, jobject player, int local)
{
	if (player == NULL) { fputs("null", line); return; }
	put_string_field(env, player, "id");
	fputs(", ", line);
	put_string_field(env, player, "displayName");
	fputs(", ", line);
	put_string_field(env, player, "imageUrl");
	if (local) {
		fputs(", ", line);
		put_string_field(env, player, "birthday");
		fputs(", ", line);
		put_string_field(env, player, "gender");
	}
}

JNIEXPORT void JNICALL Java_com_zf_socialgamingnetwork_ZGooglePlayServices_nativeScorerSignedIn(JNIEnv *env, jobject self)
{
	begin("ZGooglePlayServices.nativeScorerSignedIn");
	end();
}

JNIEXPORT void JNICALL Java_com_zf_socialgamingnetwork_ZGooglePlayServices_nativeScorerSignedOut(JNIEnv *env, jobject self)
{
	begin("ZGooglePlayServices.nativeScorerSignedOut");
	end();
}

JNIEXPORT void JNICALL Java_com_zf_socialgamingnetwork_ZGooglePlayServices_nativeUpdateAchievement(JNIEnv *env, jobject self, jobject achievement)
{
	begin("ZGooglePlayServices.nativeUpdateAchievement");
	if (achievement == NULL) {
		fputs("null", line);
	} else {
		/* A ZAchievement as "name, unlocked, progress". */
		jclass cls = (*env)->GetObjectClass(env, achievement);
		put_string_field(env, achievement, "name");
		fprintf(line, ", %s, %g", (*env)->GetBooleanField(env, achievement, (*env)->GetFieldID(env, cls, "unlocked", "Z")) ? "true" : "false",
				(double)(*env)->GetFloatField(env, achievement, (*env)->GetFieldID(env, cls, "progress", "F")));
	}
	end();
}

JNIEXPORT void JNICALL Java_com_zf_socialgamingnetwork_ZGooglePlus_onFriendsReceived(JNIEnv *env, jclass cls, jobject iterator)
{
	begin("ZGooglePlus.onFriendsReceived");
	fputs(iterator == NULL ? "null" : "object", line);
	end();
}

JNIEXPORT void JNICALL Java_com_zf_socialgamingnetwork_ZGooglePlus_onLoadError(JNIEnv *env, jclass cls, jstring playerId, jstring error)
{
	begin("ZGooglePlus.onLoadError");
	put_string(env, playerId);
	fputs(", ", line);
	put_string(env, error);
	end();
}

JNIEXPORT void JNICALL Java_com_zf_socialgamingnetwork_ZGooglePlus_onLocalPlayerReceived(JNIEnv *env, jclass cls, jobject player)
{
	begin("ZGooglePlus.onLocalPlayerReceived");
	put_player(env, player, 1);
	end();
}

JNIEXPORT void JNICALL Java_com_zf_socialgamingnetwork_ZGooglePlus_onPlayerReceived(JNIEnv *env, jclass cls, jobject player)
{
	begin("ZGooglePlus.onPlayerReceived");
	put_player(env, player, 0);
	end();
}
