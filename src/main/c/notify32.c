/*
 * notify32.dll: the native part of com.st.microxplorer.install.Shell32, loaded by the uninstallers
 * on 32-bit Windows JVMs. It tells the shell that file associations and icons changed, so that the
 * removed shortcuts disappear. Built as a 32-bit Windows DLL with the mingw-w64 cross compiler.
 */
#include <windows.h>
#include <shlobj.h>
#include <jni.h>

/* The JDK here carries the Linux jni_md.h; these are the Windows JNI linkage and calling
   convention. */
#undef JNIEXPORT
#define JNIEXPORT __declspec(dllexport)
#undef JNICALL
#define JNICALL __stdcall

JNIEXPORT jint JNICALL Java_com_st_microxplorer_install_Shell32_SHChangeNotify(JNIEnv *env, jclass cls)
{
	SHChangeNotify(SHCNE_ASSOCCHANGED, SHCNF_IDLIST, NULL, NULL);
	return 0;
}
