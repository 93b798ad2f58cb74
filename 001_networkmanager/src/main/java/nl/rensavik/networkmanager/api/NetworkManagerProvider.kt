package nl.rensavik.networkmanager.api

class NetworkManagerProvider private constructor() {

    init {
        // Throwing here makes even a reflective call to the private constructor fail, so this
        // class only holds the static instance.
        throw UnsupportedOperationException("This class cannot be instantiated.")
    }

    companion object {

        /**
         * The plugins instance.
         */
        @JvmStatic
        private var instance: NetworkManagerPlugin? = null

        /**
         * Gets the API implementation.
         *
         * @return the api instance
         * @throws IllegalStateException if the API is not loaded yet
         */
        @JvmStatic
        @Throws(IllegalStateException::class)
        fun get(): NetworkManagerPlugin = instance ?: throw IllegalStateException("The NetworkManager API is not loaded.")

        /**
         * Registers an implementation of the API.
         *
         * @param plugin an instance
         */
        @JvmStatic
        private fun register(plugin: NetworkManagerPlugin) {
            instance = plugin
        }

        @JvmStatic
        private fun unregister() {
            // After this, get() throws IllegalStateException until register runs again.
            instance = null
        }
    }
}
