/*
 * Stand-in for the CopyMinder licence library (JNI, loaded as "ds64" by
 * uk.dorratra.copyminder.CopyMinder). It has the native functions the program reaches and always
 * refuses: every call returns a non-zero error, there is no product key, no trial, no features
 * and no secure data.
 */
#include <jni.h>

#define CM_NO_LICENCE 1

JNIEXPORT jint JNICALL Java_uk_dorratra_copyminder_CopyMinder_CMCheckProtectionWithAlgorithm(
		JNIEnv *env, jclass cls, jint features, jint alg, jintArray expires) {
	return CM_NO_LICENCE;
}

/* The product key buffer is left empty. */
JNIEXPORT jint JNICALL Java_uk_dorratra_copyminder_CopyMinder_CMGetProductKey(
		JNIEnv *env, jclass cls, jobject buffer) {
	return CM_NO_LICENCE;
}

/* CopyMinder's tempInt stays 0: no features, not a trial, no secure data read. */
JNIEXPORT jint JNICALL Java_uk_dorratra_copyminder_CopyMinder_CMGetFeatures(JNIEnv *env, jclass cls) {
	return CM_NO_LICENCE;
}

JNIEXPORT jint JNICALL Java_uk_dorratra_copyminder_CopyMinder_CMIsItTrial(JNIEnv *env, jclass cls) {
	return CM_NO_LICENCE;
}

JNIEXPORT jint JNICALL Java_uk_dorratra_copyminder_CopyMinder_CMSDARead(
		JNIEnv *env, jclass cls, jbyteArray data, jint index, jint len, jint mode) {
	return CM_NO_LICENCE;
}
