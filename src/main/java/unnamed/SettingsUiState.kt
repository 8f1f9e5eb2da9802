/*
 * Represents three states: loading, an error carrying no details, or success holding a
 * SettingsResponse.
 */
package unnamed

sealed class SettingsUiState {
    data class Success(val data: SettingsResponse) : SettingsUiState()
    object Error : SettingsUiState()
    object Loading : SettingsUiState()
}
