// Stands in for the web package's NativeWrapper.js: a placeholder the app overwrites with the
// wrapper it generates (NativeWrapperBuilder) right after unzipping the package.
