/*
 * Stand-in for the native library BRAMENIA (libBRAMENIA.so) that 002_app's BRAMENIA.ForBOCInterface loads with
 * System.loadLibrary("BRAMENIA"). The real library can't be had on this machine; this plain stand-in only lets the
 * class load and run: EnvelopDecrypt decrypts nothing, sets len[0] to 0 and answers -1, "not available"
 * (0 would be success; no caller in the project reads the code). Built with gcc by stubs/pom.xml into
 * stubs/target/libBRAMENIA.so; run Java with -Djava.library.path=stubs/target.
 */
#include <jni.h>

#define NOT_AVAILABLE (-1)

JNIEXPORT jint JNICALL Java_BRAMENIA_ForBOCInterface_EnvelopDecrypt(JNIEnv *env, jobject self,
		jbyteArray encryptedData, jbyteArray encryptedSecretKey, jbyteArray publicKey, jintArray len, jbyteArray buf)
{
	if (len != NULL && (*env)->GetArrayLength(env, len) > 0) {
		jint zero = 0;
		(*env)->SetIntArrayRegion(env, len, 0, 1, &zero);
	}
	return NOT_AVAILABLE;
}
