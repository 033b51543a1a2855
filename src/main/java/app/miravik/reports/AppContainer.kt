/*
 * Acts as the app's single dependency container: one object builds each repository, API wrapper
 * and store once, mostly on first use through lazy delegates, and hands them out through getX
 * functions and createX factory builders. Setup runs in stages: touching the object builds its
 * non-lazy fields, which force the authentication repository, firmware provider and vehicle
 * accessor. After that, sharedPreferences must be assigned before anything reaches the data store,
 * and initialize must run before the connection provider or signup repository is read. Every
 * report repository shares one authentication repository, one IndexRepository and one FileStore.
 */
package app.miravik.reports

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import auth.AuthHelper
import app.auth.GoogleCredentialFactory
import app.auth.GoogleSignInResultParser
import app.bluetooth.logging.BluetoothConnectionLogger
import app.confirmaccount.ui.ConfirmationCodeContainer
import app.connection.BluetoothStateProvider
import app.connection.ConnectionStateProvider
import app.connection.FirmwareStateProvider
import app.firmware.FirmwareVersionProvider
import app.flags.FlagStore
import app.index.IndexRepository
import app.main.factory.MainViewModelFactory
import preferences.PreferenceStore
import app.prefs.UserSessionPrefs
import app.reports.ReportRepositoryFactory
import app.report.converter.FreezeFrameConverter
import app.report.converter.LiveDataConverter
import app.report.converter.MilConverter
import app.report.converter.ModeSixConverter
import app.report.converter.RepairConverter
import app.report.converter.ScanConverter
import app.report.converter.SmogConverter
import app.report.loader.CsvSessionLoader
import app.report.loader.FreezeFrameLoader
import app.report.loader.MilReportLoader
import app.report.loader.ModeSixReportLoader
import app.report.loader.RepairReportLoader
import app.report.loader.ScanReportLoader
import app.report.loader.SmogReportLoader
import app.vin.ScanReportMapper
import app.scantool.ScanToolViewModelFactory
import app.storage.FileStore
import app.time.Clock
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.sybedor.miravik.BDApplication
import com.sybedor.miravik.analytics.UserInfoApiWrapper
import com.sybedor.miravik.auth.AuthenticationRepository
import com.sybedor.miravik.auth.authapiwrapper.AuthApiWrapper
import com.sybedor.miravik.datastore.DataStoreWrapper
import com.sybedor.miravik.health_check.log_request.HealthCheckApiWrapper
import com.sybedor.miravik.legacyreportmigration.LegacyReportStorage
import com.sybedor.miravik.permissions.PermissionRepository
import com.sybedor.miravik.reports.common.firebase.FirebaseDatabaseWrapper
import com.sybedor.miravik.reports.model.ReportMigrator
import com.sybedor.miravik.reports.model.freeze_frame.FreezeFrameReportRepository
import com.sybedor.miravik.reports.model.freeze_frame.firebase.FreezeFrameReportModelBuilder
import com.sybedor.miravik.reports.model.freeze_frame.firebase.RawFirebaseFreezeFrameReport
import com.sybedor.miravik.reports.model.livedata.LiveDataReportRepository
import com.sybedor.miravik.reports.model.livedata.firebase.LiveDataReportReportModelBuilder
import com.sybedor.miravik.reports.model.livedata.firebase.RawFirebaseLiveData
import com.sybedor.miravik.reports.model.mil.MilReportRepository
import com.sybedor.miravik.reports.model.mil.firebase.MilReportReportModelBuilder
import com.sybedor.miravik.reports.model.mil.firebase.RawFirebaseMilReport
import com.sybedor.miravik.reports.model.mode_six.ModeSixReportRepository
import com.sybedor.miravik.reports.model.mode_six.firebase.ModeSixReportReportModelBuilder
import com.sybedor.miravik.reports.model.mode_six.firebase.RawFirebaseModeSixReport
import com.sybedor.miravik.reports.model.repair_report.RepairReportRepository
import com.sybedor.miravik.reports.model.repair_report.firebase.RawFirebaseRepairReport
import com.sybedor.miravik.reports.model.repair_report.firebase.RepairReportReportModelBuilder
import com.sybedor.miravik.reports.model.saved_scans.ScanReportFirebaseAdapter
import com.sybedor.miravik.reports.model.saved_scans.ScanReportRepository
import com.sybedor.miravik.reports.model.saved_scans.firebase.RawFirebaseSavedScanReport
import com.sybedor.miravik.reports.model.saved_scans.firebase.SavedScanReportReportModelBuilder
import com.sybedor.miravik.reports.model.smog.SmogReportRepository
import com.sybedor.miravik.reports.model.smog.firebase.RawFirebaseSmogReport
import com.sybedor.miravik.reports.model.smog.firebase.SmogReportReportModelBuilder
import com.sybedor.miravik.signin.SignupExperienceRepository
import com.sybedor.miravik.trouble_codes.viewmodel.TroubleCodesViewModel
import com.sybedor.miravik.vehicle.VehicleInfoAccessor
import java.io.File

/**
 * As a Kotlin object it is created once, on first access, and that access also runs the non-lazy
 * fields below in declaration order. The lazy ones use Kotlin's default synchronized mode, so
 * concurrent first reads still build only one instance.
 */
object AppContainer {

    /** The container itself, under the name its Java and Kotlin callers use. */
    @JvmField
    val instance: AppContainer = this

    /**
     * Must be assigned from outside before the settings store is first built: settingsStore,
     * dataStore and everything that reads them go through getSharedPreferences, which throws
     * UninitializedPropertyAccessException while this is unset. The JvmName keeps the getter apart
     * from getSharedPreferences() below, which would otherwise clash; the setter keeps its default
     * name.
     */
    @get:JvmName("sharedPreferencesValue")
    lateinit var sharedPreferences: SharedPreferences
    /**
     * Set only by initialize; createReportSync reads it, so calling that before initialize throws.
     */
    private lateinit var connectionStateProvider: ConnectionStateProvider
    /**
     * Also set only by initialize, and read by getSignupExperienceRepository and
     * createAccountManager.
     */
    private lateinit var signupExperienceRepository: SignupExperienceRepository

    /**
     * Builds the two context-bound members, then calls onComplete on the same thread before
     * returning, so the callback can rely on both being set. A second call replaces both, but
     * factories built earlier keep the old instances.
     */
    fun initialize(applicationContext: Context, onComplete: () -> Unit) {
        val connectivityManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectionStateProvider = ConnectionStateProvider(connectivityManager)
        signupExperienceRepository = createSignupExperienceRepository(applicationContext)
        onComplete()
    }

    /**
     * Like the other Lazy-suffixed names, this JvmName keeps the delegated property's generated
     * getter from clashing with the private getX function of the same name.
     */
    @get:JvmName("settingsStoreLazy")
    private val settingsStore: PreferenceStore by lazy { createSettingsStore() }

    /**
     * Reaches sharedPreferences through the settings store. Scan-report building, createReportSync
     * and createDeviceStateMonitor all read it.
     */
    @get:JvmName("dataStoreLazy")
    private val dataStore: UserSessionPrefs by lazy { createDataStore() }

    /**
     * Needs no JvmName: the getter of an internal property gets a module-mangled JVM name, so it
     * does not clash with getSessionStore().
     */
    internal val sessionStore: FlagStore by lazy { createSessionStore() }

    @get:JvmName("authApiLazy")
    private val authApi: AuthApiWrapper by lazy { createAuthApi() }

    /**
     * One clock instance, shared by the signup and permission repositories.
     */
    @get:JvmName("clockLazy")
    private val clock: SystemClock2 by lazy { createClock() }

    /**
     * This field and secureKeyStore must stay declared above troubleCodesStore. Object fields
     * initialize in declaration order, and building troubleCodesStore builds the authentication
     * repository, which reads both; declared lower, they would still be null at that point.
     */
    private val googleSignInHelper = GoogleCredentialFactory()

    /**
     * The same instance goes to the auth API wrapper and to the authentication repository.
     */
    private val secureKeyStore = AuthHelper()

    private val cacheManager: FirmwareVersionProvider by lazy { createCacheManager() }

    @get:JvmName("vehicleProviderLazy")
    private val vehicleProvider: VehicleInfoAccessor by lazy { createVehicleProvider() }

    @get:JvmName("fileStoreLazy")
    private val fileStore: FileStore by lazy { createFileStore() }

    /**
     * Despite the lazy delegate, this is built during object construction through
     * troubleCodesStore, as are cacheManager and vehicleProvider.
     */
    private val authRepository: AuthenticationRepository by lazy {
        createAuthenticationRepository()
    }

    /**
     * Eager: it is built the moment the object is first touched, before sharedPreferences or
     * initialize can run, so none of its three dependencies may need either one.
     */
    private val troubleCodesStore = BluetoothConnectionLogger(getCacheManagerInstance(), getVehicleProvider(), getAuthenticationRepository())

    @get:JvmName("healthCheckApiLazy")
    private val healthCheckApi: HealthCheckApiWrapper by lazy {
        createHealthCheckApi()
    }

    @get:JvmName("permissionRepositoryLazy")
    private val permissionRepository: PermissionRepository by lazy { createPermissionRepository() }

    /**
     * One IndexRepository is shared by every report repository and by the scan report's Firebase
     * wrapper. It is built eagerly from the authentication repository that troubleCodesStore has
     * already built.
     */
    private val firebaseAdapter = IndexRepository(getAuthenticationRepository())

    /**
     * Each report repository is built on its first get and then shared by the migrator and by
     * every factory that asks for it.
     */
    @get:JvmName("scanReportRepositoryLazy")
    private val scanReportRepository: ScanReportRepository by lazy {
        createScanReportRepository()
    }

    @get:JvmName("liveDataReportRepositoryLazy")
    private val liveDataReportRepository: LiveDataReportRepository by lazy {
        createLiveDataReportRepository()
    }

    @get:JvmName("repairReportRepositoryLazy")
    private val repairReportRepository: RepairReportRepository by lazy {
        createRepairReportRepository()
    }

    @get:JvmName("smogReportRepositoryLazy")
    private val smogReportRepository: SmogReportRepository by lazy {
        createSmogReportRepository()
    }

    @get:JvmName("freezeFrameReportRepositoryLazy")
    private val freezeFrameReportRepository: FreezeFrameReportRepository by lazy {
        createFreezeFrameReportRepository()
    }

    @get:JvmName("milReportRepositoryLazy")
    private val milReportRepository: MilReportRepository by lazy {
        createMilReportRepository()
    }

    @get:JvmName("modeSixReportRepositoryLazy")
    private val modeSixReportRepository: ModeSixReportRepository by lazy {
        createModeSixReportRepository()
    }

    @get:JvmName("reportMigratorLazy")
    private val reportMigrator: ReportMigrator by lazy {
        createReportMigrator()
    }

    private fun getAuthApi(): AuthApiWrapper {
        return authApi
    }

    private fun getSettingsStore(): PreferenceStore {
        return settingsStore
    }

    /**
     * Uses BDApplication's static context on each call, not the context given to initialize, so
     * file paths do not depend on initialize having run.
     */
    private fun getFilesDirectory(): File {
        return BDApplication.getAppContext().filesDir
    }

    private fun getClock(): SystemClock2 {
        return clock
    }

    private fun getDataStore(): UserSessionPrefs {
        return dataStore
    }

    /**
     * Called only from initialize, because bdDataStore needs a Context.
     */
    private fun createSignupExperienceRepository(applicationContext: Context): SignupExperienceRepository {
        return SignupExperienceRepository(DataStoreWrapper(applicationContext.bdDataStore), getClock())
    }

    private fun createHealthCheckApi(): HealthCheckApiWrapper {
        return HealthCheckApiWrapper()
    }

    private fun createCacheManager(): FirmwareVersionProvider {
        return FirmwareVersionProvider()
    }

    /**
     * The report repositories share one shape: a ReportRepositoryFactory that binds a raw Firebase
     * class to its model builder, then the shared authentication repository and IndexRepository,
     * then a LegacyReportStorage that combines a file loader, a converter and the shared
     * FileStore.
     */
    private fun createLiveDataReportRepository(): LiveDataReportRepository {
        return LiveDataReportRepository(
            ReportRepositoryFactory(
                RawFirebaseLiveData::class.java,
                LiveDataReportReportModelBuilder()
            ), getAuthenticationRepository(), firebaseAdapter, LegacyReportStorage(
                CsvSessionLoader(), LiveDataConverter(), getFileStore()
            )
        )
    }

    private fun createPermissionRepository(): PermissionRepository {
        return PermissionRepository(UserInfoApiWrapper(getAuthenticationRepository()), getClock())
    }

    private fun createSmogReportRepository(): SmogReportRepository {
        return SmogReportRepository(
            ReportRepositoryFactory(
                RawFirebaseSmogReport::class.java,
                SmogReportReportModelBuilder()
            ), getAuthenticationRepository(), firebaseAdapter, LegacyReportStorage(
                SmogReportLoader(), SmogConverter(), getFileStore()
            )
        )
    }

    private fun createMilReportRepository(): MilReportRepository {
        return MilReportRepository(
            ReportRepositoryFactory(
                RawFirebaseMilReport::class.java, MilReportReportModelBuilder()
            ), getAuthenticationRepository(), firebaseAdapter, LegacyReportStorage(
                MilReportLoader(), MilConverter(), getFileStore()
            )
        )
    }

    private fun createSessionStore(): FlagStore {
        return FlagStore()
    }

    private fun createRepairReportRepository(): RepairReportRepository {
        return RepairReportRepository(
            ReportRepositoryFactory(
                RawFirebaseRepairReport::class.java,
                RepairReportReportModelBuilder()
            ), getAuthenticationRepository(), firebaseAdapter, LegacyReportStorage(
                RepairReportLoader(), RepairConverter(), getFileStore()
            )
        )
    }

    /**
     * Unlike the other six, this adds a FirebaseDatabaseWrapper whose ScanReportFirebaseAdapter
     * reads the data store, so building it requires sharedPreferences to be set. Its loader also
     * gets the files directory directly.
     */
    private fun createScanReportRepository(): ScanReportRepository {
        return ScanReportRepository(
            ReportRepositoryFactory(
                RawFirebaseSavedScanReport::class.java, SavedScanReportReportModelBuilder()
            ), getAuthenticationRepository(), firebaseAdapter, FirebaseDatabaseWrapper(
                getAuthenticationRepository(), firebaseAdapter, ScanReportFirebaseAdapter(
                    getDataStore(), ScanReportMapper()
                )
            ), LegacyReportStorage(
                ScanReportLoader(getFilesDirectory()), ScanConverter(), getFileStore()
            )
        )
    }

    private fun createModeSixReportRepository(): ModeSixReportRepository {
        return ModeSixReportRepository(
            ReportRepositoryFactory(
                RawFirebaseModeSixReport::class.java, ModeSixReportReportModelBuilder()
            ), getAuthenticationRepository(), firebaseAdapter, LegacyReportStorage(
                ModeSixReportLoader(), ModeSixConverter(), getFileStore()
            )
        )
    }

    private fun createFreezeFrameReportRepository(): FreezeFrameReportRepository {
        return FreezeFrameReportRepository(
            ReportRepositoryFactory(
                RawFirebaseFreezeFrameReport::class.java, FreezeFrameReportModelBuilder()
            ), getAuthenticationRepository(), firebaseAdapter, LegacyReportStorage(
                FreezeFrameLoader(), FreezeFrameConverter(), getFileStore()
            )
        )
    }

    /**
     * Gets the same secureKeyStore instance that the authentication repository uses.
     */
    private fun createAuthApi(): AuthApiWrapper {
        return AuthApiWrapper(secureKeyStore)
    }

    private fun createClock(): SystemClock2 {
        return SystemClock2()
    }

    /**
     * One instance, rooted at the files directory, is shared by every LegacyReportStorage.
     */
    private fun createFileStore(): FileStore {
        return FileStore(getFilesDirectory())
    }

    private fun createAuthenticationRepository(): AuthenticationRepository {
        return AuthenticationRepository(getAuthApi(), secureKeyStore, googleSignInHelper)
    }

    private fun createDataStore(): UserSessionPrefs {
        return UserSessionPrefs(getSettingsStore())
    }

    /**
     * Arguments follow ReportMigrator's constructor order. Each getter builds any repository not
     * yet created, the scan one included.
     */
    private fun createReportMigrator(): ReportMigrator {
        return ReportMigrator(
            getScanReportRepository(),
            getFreezeFrameReportRepository(),
            getLiveDataReportRepository(),
            getMilReportRepository(),
            getModeSixReportRepository(),
            getRepairReportRepository(),
            getSmogReportRepository()
        )
    }

    private fun createSettingsStore(): PreferenceStore {
        return PreferenceStore(getSharedPreferences())
    }

    private fun createVehicleProvider(): VehicleInfoAccessor {
        return VehicleInfoAccessor()
    }

    /**
     * Reports wall-clock milliseconds, so its values can move backwards if the device clock is
     * changed.
     */
    class SystemClock2 : Clock {
        override fun getCurrentTimeMillis(): Long {
            return System.currentTimeMillis()
        }
    }

    /**
     * Reads signupExperienceRepository, so initialize must have run first.
     */
    fun createAccountManager(ctx: Context): MainViewModelFactory {
        return MainViewModelFactory(
            getAuthenticationRepository(),
            getSignupExperienceRepository()
        )
    }

    /**
     * Each call gives a new factory the shared repositories. It needs sharedPreferences set for
     * the data store and a prior initialize for connectionStateProvider.
     */
    fun createReportSync(): ReportsViewModelFactory {
        // Get the single, shared instances of the repositories from AppContainer.
        val freezeFrameRepo = getFreezeFrameReportRepository()
        val liveDataRepo = getLiveDataReportRepository()
        val milRepo = getMilReportRepository()
        val modeSixRepo = getModeSixReportRepository()
        val repairReportRepo = getRepairReportRepository()
        val scanReportRepo = getScanReportRepository()
        val smogRepo = getSmogReportRepository()
        val userExp = getDataStore()

        return ReportsViewModelFactory(
            freezeFrameRepo,
            liveDataRepo,
            milRepo,
            modeSixRepo,
            repairReportRepo,
            scanReportRepo,
            smogRepo,
            userExp,
            connectionStateProvider
        )
    }

    /**
     * Makes a new ConfirmationCodeContainer on each call, so factories never share one; the
     * repository and API wrapper are the shared instances.
     */
    fun createConfirmAccountViewModelFactory(): ConfirmAccountViewModelFactory {
        return ConfirmAccountViewModelFactory(
            getAuthenticationRepository(),
            getAuthApi(),
            ConfirmationCodeContainer()
        )
    }

    /**
     * The Bluetooth and firmware providers come from the caller, not from the container. The data
     * store requires sharedPreferences to be set.
     */
    fun createDeviceStateMonitor(
        bluetoothStateProvider: BluetoothStateProvider, firmwareStateProvider: FirmwareStateProvider
    ): ScanToolViewModelFactory {
        return ScanToolViewModelFactory(
            getDataStore(),
            bluetoothStateProvider,
            firmwareStateProvider,
            getPermissionRepository()
        )
    }

    /**
     * Getting the migrator builds all seven report repositories on the first call, including the
     * scan one that reads the data store, so sharedPreferences must already be set.
     */
    fun createSignInViewModelFactory(): SignInViewModelFactory {
        return SignInViewModelFactory(
            getAuthenticationRepository(),
            GoogleSignInResultParser(),
            getReportMigrator()
        )
    }

    fun createSignOutViewModelFactory(): SignOutViewModelFactory {
        return SignOutViewModelFactory(getAuthenticationRepository())
    }

    /**
     * Has the same migrator dependency, and so the same sharedPreferences rule, as the sign-in
     * factory.
     */
    fun createSignUpViewModelFactory(): SignUpViewModelFactory {
        return SignUpViewModelFactory(getAuthenticationRepository(), getReportMigrator())
    }

    /**
     * Returns the view model itself rather than a factory, so each call makes a new one outside
     * any ViewModelProvider. All of them share troubleCodesStore and the scan repository.
     */
    fun createTroubleCodesViewModel(): TroubleCodesViewModel {
        return TroubleCodesViewModel(
            getScanReportRepository(), getHealthCheckApi(), troubleCodesStore
        )
    }

    fun getAuthenticationRepository(): AuthenticationRepository {
        return authRepository
    }

    fun getTroubleCodesStore(): BluetoothConnectionLogger {
        return troubleCodesStore
    }

    /**
     * Fetches the Firebase default instance on every call instead of storing it; remoteConfig
     * below forwards here.
     */
    fun getRemoteConfig(): FirebaseRemoteConfig {
        return FirebaseRemoteConfig.getInstance()
    }

    internal val remoteConfig: FirebaseRemoteConfig get() = getRemoteConfig()

    fun getCacheManagerInstance(): FirmwareVersionProvider {
        return cacheManager
    }

    fun getFreezeFrameReportRepository(): FreezeFrameReportRepository {
        return freezeFrameReportRepository
    }

    fun getHealthCheckApi(): HealthCheckApiWrapper {
        return healthCheckApi
    }

    fun getLiveDataReportRepository(): LiveDataReportRepository {
        return liveDataReportRepository
    }

    fun getMilReportRepository(): MilReportRepository {
        return milReportRepository
    }

    fun getModeSixReportRepository(): ModeSixReportRepository {
        return modeSixReportRepository
    }

    fun getPermissionRepository(): PermissionRepository {
        return permissionRepository
    }

    fun getSessionStore(): FlagStore {
        return sessionStore
    }

    fun getRepairReportRepository(): RepairReportRepository {
        return repairReportRepository
    }

    fun getFileStore(): FileStore {
        return fileStore
    }

    fun getReportMigrator(): ReportMigrator {
        return reportMigrator
    }

    fun getScanReportRepository(): ScanReportRepository {
        return scanReportRepository
    }

    /**
     * Throws UninitializedPropertyAccessException until sharedPreferences is assigned.
     */
    fun getSharedPreferences(): SharedPreferences {
        return sharedPreferences
    }

    /**
     * Throws until initialize has run.
     */
    fun getSignupExperienceRepository(): SignupExperienceRepository {
        return signupExperienceRepository
    }

    fun getSmogReportRepository(): SmogReportRepository {
        return smogReportRepository
    }

    fun getVehicleProvider(): VehicleInfoAccessor {
        return vehicleProvider
    }

    /**
     * Shares the migrator with the sign-in and sign-up factories, so the same repository and
     * sharedPreferences rules apply.
     */
    fun createAccountCreationViewModelFactory(): AccountCreationViewModelFactory {
        // Get the required dependencies from the container
        return AccountCreationViewModelFactory(
            getAuthenticationRepository(),
            getReportMigrator()
        )
    }

    fun createPasswordResetViewModelFactory(): PasswordResetViewModelFactory {
        return PasswordResetViewModelFactory(getAuthenticationRepository())
    }

}
