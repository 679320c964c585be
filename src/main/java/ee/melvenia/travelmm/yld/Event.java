package ee.melvenia.travelmm.yld;

/**
 * Event codes, returned by get(). They run 0 to 56 without gaps in declaration order, so today
 * they equal ordinal(); code that relies on ordinal() would break if a constant were inserted out
 * of order. New events should take 57 onwards so existing codes keep their meaning.
 */
public enum Event {

	NULL(0),
	STARTING(1), // terminali käivitus
	STARTREBOOT(2), // terminali käivitusest taaskäivistamine
	DISCSPACELOW(3), // madal vaba ruumi hulk kettal
	DISCSPACECRITICAL(4), // kriitiline vaba ruumi hulk kettal
	USBGPSDEVICENOTFOUND(5), // GPS seadet ei leitud
	USB3GDEVICENOTFOUND(6), // 3G seadet ei leitud
	STARTRECOVERYREBOOT(7), // taaskäivitusest taaskäivistamine
	USBDEVICESFOUND(8), // GPS või/ja 3G leitud
	USBDEVICESNOTFOUND(9), // GPS ja 3G/4G seadmed puuduvad
	USBGPSDEVICEFOUND(10), // GPS seadet leitud
	USBGPSSTOPPEDONERROR(11), // GPS tarkvara seiskus vea tõttu
	USBGPSRECOVERYREBOOT(12), // GPS taaskäivitusest taaskäivistamine
	CONNECTING3G(13), // 3G ühenduse loomine
	DISCONNECTING3G(14), // 3G ühendus katkestatud
	ONLINE3G(15), // veebiühendus on kättesaadav
	OFFLINE3G(16), // veebiühendus puudub
	RECOVERYBOOT3G(17), // 3G taaskäivitamisest taaskäivistamine
	DEVICENOTFOUND3G(18), // 3G seadet ei leitud
	WIFIRECOVERYDISABLE(19), // WIFI sisselülitamise keelamine
	WIFIRECOVERYENABLE(20), // WIFI sisselülitamise lubamine
	STARTAUTOREBOOT(21), // automaatne taaskäivitus
	ITEMPLAYINGERROR(22), // sisuobjekti esitamine andis vea
	ITEMLOADINGERROR(23), // sisuobjekti laadimine andis vea
	TURNDISPLAYONMANUALLY(24), // ekraani käsitsi sisselülitamine
	TURNDISPLAYOFFMANUALLY(25), // ekraani käsitsi väljalülitamine
	TURNDISPLAYONAUTOMATICALLY(26), // ekraani automaatne sisselülitamine
	TURNDISPLAYOFFAUTOMATICALLY(27), // ekraani automaatne väljalülitamine
	DISPLAYSTATEAUTORECOVER(28), // ekraanioleku automaatne taastamine
	TURNDISPLAYOFFAUTOMATICALLYCANCELLED(29), // ekraani automaatse väljalülitamise tühistamine
	ITEMRESTART(30), // sisuobjekti taaskäivitus
	PLAYERRECOVERYRESTART(31), // mängija taaskäivitusest taaskäivistamine
    CLOCKADJUST(32), // süsteemse kella korrigeerimine
    CLOCKADJUSTFAILED(33), // süsteemse kella korrigeerimine ebaõnnestus
    BUTTONLOCKISSET(34), // nupulukustuse sisselülitamine
    BUTTONLOCKSETFAILED(35), // nupulukustuse sisselülitamine ebaõnnestus
    IRLOCKSET(36), // eemallukustuse sisselülitamine
    IRLOCKSETFAILED(37), // eemallukustuse sisselülitamine ebaõnnestus
	VIDEOLIMITSEXCEEDED(38), // mängimise piirangute ületamine
	AUTOMATICRESTART(39), // automaatne taaskäivitamine
	USBWSIOTDEVICESNOTFOUND(40), // IoT seadet ei leitud
	USBWSIOTDEVICEFOUND(41), // IoT seadet leitud
	USBWSIOTSTOPPEDONERROR(42), // IoT tarkvara seiskus vea tõttu
	USBWSIOTRECOVERYREBOOT(43), // IoT taaskäivitusest taaskäivistamine
    NETONLINE(44), // veebiühendus on kättesaadav
    NETOFFLINE(45), // veebiühendus puudub
    NETRECOVERYREBOOT(46), // recovery reboot (when network connection is lost)
    WRONGCLOCK(47), // terminali kell on valesti seatud
    BLUETOOTHNOTSUPPORTED(48), // puuduva BT tuvastamine
    BLUETOOTHENABLED(49), // BT sisselülitamine
    BLUETOOTHSTARTED(50), // BT käivitamine
    BLUETOOTHDISABLED(51), // BT väljalülitamine
	SAFETYLOCKSET(52), // turvalukk sisse
	SAFETYLOCKDISABLED(53), // turvalukk välja
	WIFIENABLED(54), // WIFI sisselülitamine
	REMOTECONTROLACTIVE(55), // kaugjuhtimise käivitamine
	REMOTECONTROLACTIVATEERROR(56); // kaugjuhtimise käivitamise viga

	private int value;
	
	Event (int i) {
		this.value = i;
	}
	
	/**
	 * Returns the explicit code, which stays stable even if constants are reordered.
	 */
	public int get() {return this.value;}
}
