package unnamed

/**
 * Created once by App.getFbHelper; nothing else of it is used.
 */
class FBhelper
