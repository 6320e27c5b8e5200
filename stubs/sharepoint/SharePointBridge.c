/* Stands in for the native SharePoint bridge library (libSharePointBridge.so) that
   com.eltetra.repo.SharePointRepository loads: each of its three natives hands the call to the Java
   class standin.SharePointLibrary (stubs/standin/SharePointLibrary.java). The pom builds it with gcc. */
#include <jni.h>

static jobject forward(JNIEnv *env, jstring type, jstring json, jbyteArray content)
{
	jclass library = (*env)->FindClass(env, "standin/SharePointLibrary");
	if (library == NULL)
		return NULL; /* the pending NoClassDefFoundError reaches the caller */
	jmethodID execute = (*env)->GetStaticMethodID(env, library, "execute",
			"(Ljava/lang/String;Ljava/lang/String;[B)Ljava/lang/Object;");
	if (execute == NULL)
		return NULL;
	return (*env)->CallStaticObjectMethod(env, library, execute, type, json, content);
}

JNIEXPORT jstring JNICALL Java_com_eltetra_repo_SharePointRepository_executeOperation1(JNIEnv *env, jclass cls,
		jstring type, jstring json)
{
	return (jstring) forward(env, type, json, NULL);
}

JNIEXPORT jstring JNICALL Java_com_eltetra_repo_SharePointRepository_executeOperation2(JNIEnv *env, jclass cls,
		jstring type, jstring json, jbyteArray content)
{
	return (jstring) forward(env, type, json, content);
}

JNIEXPORT jbyteArray JNICALL Java_com_eltetra_repo_SharePointRepository_executeOperation3(JNIEnv *env, jclass cls,
		jstring type, jstring json)
{
	return (jbyteArray) forward(env, type, json, NULL);
}
