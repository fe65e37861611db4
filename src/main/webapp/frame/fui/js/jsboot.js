// jsboot.js: appended by /rest/resource/jsboot after the EpFrameSysParams object it builds;
// hands the back end's settings to the page scripts as a global
window.EpFrameSysParams = EpFrameSysParams;
