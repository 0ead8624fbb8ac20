/*
 * startuninstall.exe: the program that the Windows uninstall entry starts, once
 * com.st.microxplorer.install.MXTargetPanel.updateRegistry has pointed the entry at it. Like the
 * Linux Uninstaller/startuninstall.desktop, it starts "javaw -jar uninstaller.jar" from its own
 * folder; it asks for administrator rights, which the uninstaller's UninstallChecker requires.
 * Returns 0 when the uninstaller was started, 1 otherwise. Built as a 32-bit Windows GUI program
 * with the mingw-w64 cross compiler.
 */
#include <windows.h>
#include <shellapi.h>

int WINAPI WinMain(HINSTANCE instance, HINSTANCE previous, LPSTR commandLine, int show)
{
	WCHAR folder[MAX_PATH];
	WCHAR parameters[MAX_PATH + 32];
	WCHAR *separator;
	DWORD length = GetModuleFileNameW(NULL, folder, MAX_PATH);

	if (length == 0 || length >= MAX_PATH)
		return 1;
	separator = wcsrchr(folder, L'\\');
	if (separator == NULL)
		return 1;
	*separator = L'\0';
	lstrcpyW(parameters, L"-jar \"");
	lstrcatW(parameters, folder);
	lstrcatW(parameters, L"\\uninstaller.jar\"");
	/* ShellExecute reports success with a value above 32. */
	if ((INT_PTR) ShellExecuteW(NULL, L"runas", L"javaw", parameters, folder, SW_SHOWNORMAL) > 32)
		return 0;
	return 1;
}
