// Stands in for the web package's page script: marks the page initialised once the document is
// ready and defines the PFCallbacks, PFUtil, PFUI and PFCustom functions the app calls; each one
// only logs what it was given.
var pageInitialized = false;

function pfLogCall(name, args) {
    var given = [];
    for (var i = 0; i < args.length; i++) {
        given.push(typeof args[i] === "string" ? args[i] : JSON.stringify(args[i]));
    }
    console.log(name + "(" + given.join(", ") + ")");
}

function pfLogging(objectName, functionNames) {
    var object = {};
    functionNames.forEach(function (functionName) {
        object[functionName] = function () {
            pfLogCall(objectName + "." + functionName, arguments);
        };
    });
    return object;
}

var PFCallbacks = pfLogging("PFCallbacks", [
    "backButtonPressed",
    "barcodeCancelled",
    "capturePhotoFailed",
    "capturePhotoSuccess",
    "dataPostServiceComplete",
    "dataPostServiceCompleteAllCriticalData",
    "discoverPrintersFailed",
    "discoverPrintersSuccess",
    "downloadDocumentFailed",
    "downloadDocumentSuccess",
    "downloadPDFFailed",
    "handleBarcode",
    "logoutSuccess",
    "newMessageReceived",
    "showNotificationActionMessage"
]);

var PFUtil = pfLogging("PFUtil", [
    "executeDeviceTaskAuthorisedThroughDriver",
    "listJobs",
    "logout",
    "logoutSilentlyIfPossible",
    "openBraveRaInStoreThroughPopup",
    "showDataPopup",
    "updateAccountFeatureValues"
]);

var PFUI = pfLogging("PFUI", [
    "updateDataToSendDisplay"
]);

var PFCustom = pfLogging("PFCustom", [
    "callMethod",
    "updateWebPackageCustomisation"
]);

document.addEventListener("DOMContentLoaded", function () {
    pageInitialized = true;
    console.log("pageInitialized = true");
});
