/*
 * Stand-in for libcocos2dcpp, the game's native half. It is not the game: SendCommand hands each
 * command it gets to android.util.Log (tag "cocos2dcpp", text "command param"), so a run reads
 * what native code received.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jint JNICALL Java_com_torritro_miniheroes_MiniHeroesMainActivity_SendCommand(
		JNIEnv *env, jobject thiz, jint command, jstring param) {
	const char *text = param ? (*env)->GetStringUTFChars(env, param, NULL) : "";
	char head[16];
	snprintf(head, sizeof(head), "%d ", (int) command);
	jstring line = (*env)->NewStringUTF(env, head);
	jclass stringClass = (*env)->FindClass(env, "java/lang/String");
	jmethodID concat = (*env)->GetMethodID(env, stringClass, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring tail = (*env)->NewStringUTF(env, text);
	line = (jstring) (*env)->CallObjectMethod(env, line, concat, tail);
	if (param) {
		(*env)->ReleaseStringUTFChars(env, param, text);
	}
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "cocos2dcpp"), line);
	return 0;
}
