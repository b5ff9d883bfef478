package com.solnetix.game.sephia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class SephiaView extends View implements ISephiaConstants {

    // Constantes miembro
    public static final int REFRESH_RATE = 25;
    /**
     * The starting interval in milliseconds between gravity steps. It is reduced by the current
     * score.
     */
    public static final int GRAVITY_RATE = 1000; //milisegundos de gravedad inicial.
    /**
     * The shortest interval in milliseconds that gravity is allowed to reach.
     */
    public static final int GRAVITY_HIGH = 100; //milisegundos de gravedad máxima.

    // Objetos Miembro
    public static SephiaGrid sephiaGrid = null;
    public static SephiaShape sephiaShape = null;
    public static Paint sephiaPaint = null;
    // Variables miembro
    private boolean mActive = false;
    private int mAction;
    private long mLastGravity;

    // Temporizador Miembro
    private CountDownTimer playTimer = null;

    // Gestión de Publicidad
    private InterstitialAd adsInterstitial;
    /**
     * This stays false until the countdown from initInterstitialPermission finishes.
     */
    private boolean adsPermission = false;

    /**
     * The paint, grid and shape must exist before init() and before the timer starts. The timer
     * runs from here, but update() does nothing until setActive(true).
     */
    public SephiaView(Context context) {
        super(context);

        //Configurar la vista por defecto
        setBackgroundColor(Color.TRANSPARENT);

        //Conceder el permiso para capturar eventos
        setFocusable(true);

        //Conceder el permiso para capturar eventos táctiles.
        setFocusableInTouchMode(true);

        //Pide el foco para la prvista.
        requestFocus();

        //Instanciar la inforrmación
        sephiaPaint = new Paint();
        // These fields are static, so each new view replaces the instances seen through
        // SephiaView.
        sephiaGrid = new SephiaGrid();
        sephiaShape = new SephiaShape();

        //Iniciar los objetos
        init();

        //Inciar el temporizador
        playTimer();

        //Iniciar los anuncios
        initInterstitial(context, "ca-app-pub-0000000000000000/0000000000");

        //Iniciar el permiso para los anuncios, 1 minuto.
        initInterstitialPermission(1);

        //Cargar el anuncio.
        loadInterstitial();
    }

    /**
     * The grid receives the view's size on every layout change, before it is painted.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        //Asigna el tamaño de la grilla
        sephiaGrid.setBackGroundDimentions(width, height);

        //Llama el evento por defecto.
        super.onSizeChanged(width, height, oldw, oldh);
    }

    /**
     * The timer restarts itself every second, so it is cancelled when the view is discarded.
     */
    @Override
    protected void onDetachedFromWindow() {
        //Detener el temporizador
        playTimer.cancel();

        //Llama el evento por defecto.
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        //Llama el evento por defecto.
        super.onDraw(canvas);

        //Imprima la grilla
        sephiaGrid.paint(canvas, sephiaPaint);
    }

    /**
     * This resets score, duration, the pending action and the gravity clock. It is used both for
     * the first game and for every restart.
     */
    private void init()
    {
        //Puntaje actual
        GameActivity.mCurrentScore = 0;

        //Duración actual
        GameActivity.mCurrentDuration = 0;

        //Acción actual
        mAction = ACTION_NONE;

        //Última gravedad
        mLastGravity = 1L;

        //Iniciar la Forma
        sephiaShape.init();

        //Iniciar la Grilla
        sephiaGrid.init();
    }

    private void playTimer()
    {
        //Definir el temporizador
        playTimer = new CountDownTimer(1000, REFRESH_RATE) {

            @Override
            public void onTick(long millisUntilFinished) {

                //Llamar al movimiento de todas las piezas
                update();
            }

            // The timer restarts even while paused, so ticks keep firing until the view is
            // detached. update() and this block only do work when mActive is true.
            @Override
            public void onFinish() {

                //Si el juego está activo incremente el contador de segundos.
                if(mActive) {

                    //Sumar una unidad a la duración.
                    GameActivity.mCurrentDuration++;

                    //Actualizar la estadística
                    GameActivity.updateStatistic();

                    //Resetea la acción anterior.
                    resetAction();
                }

                //Reiniciar el temporizador, cada segundo
                playTimer.start();
            }
        };

        //Iniciar el temporizador
        playTimer.start();
    }

    public void update()
    {
        //Actualizar los estados
        if(mActive) {

            //Recupere la hora del sistema en miliseguntos
            long mNowGravity = System.currentTimeMillis();

            //Si el juego ha terminado, muéstre la ventana terminar juego
            if(sephiaShape.isGameOver) {

                //Cierre el juego
                showFinishDialog();

            }
            else {

                //Efectuar la acción ingresada por el usuario
                if (mAction != ACTION_NONE) {

                    //Mueve la pieza
                    sephiaShape.update(mAction);

                    //Resetea la acción anterior.
                    mAction = ACTION_NONE;
                }

                //Suaviza o disminuye la gravedad hasta GRAVITY_HIGH
                GameActivity.mGravity = GRAVITY_RATE - GameActivity.mCurrentScore;
                // Gravity interval is GRAVITY_RATE minus the score, floored at GRAVITY_HIGH. For
                // example, score 250 gives 750 ms between steps, while score 950 gives 50, which
                // is raised to 100.
                GameActivity.mGravity = (GameActivity.mGravity >= GRAVITY_HIGH ? GameActivity.mGravity : GRAVITY_HIGH);

                //Averigüa si la pieza está cayendo o ha sido soltada
                boolean isFalling = sephiaShape.IsFalling();

                //Averiguar la velocidad de caída de las piezas.
                if (isFalling || ((mNowGravity - mLastGravity) >= GameActivity.mGravity)) {

                    //Actualiza la última gravedad
                    mLastGravity = mNowGravity;

                    //Bloquear la pieza en el terreno
                    boolean isLocked = sephiaShape.addGravity();

                    //Averiguar si la figura ha sido bloqueada
                    if (isLocked) {

                        //Actualizar la grilla desde los puntos encontrados
                        int numPoints = sephiaGrid.updatePoints();

                        //Validar la suma de puntos y los sonidos
                        if (numPoints != 0) {

                            //Incrementar el puntaje presente
                            GameActivity.mCurrentScore += (numPoints * (isFalling ? 2 : 1));

                            //Actualiza las estadísticas de juego.
                            GameActivity.updateStatistic();
                        }
                    }
                }

                //Repinta la vista
                invalidate();
            }
        }
    }

    /**
     * Pausing is always allowed. Activating is refused once the game is over, so the pause image
     * and music stay as they are until a restart.
     */
    public void setActive(boolean isActive) {

        //Si el juego está terminado, no inicie el timer
        if(!isActive || !sephiaShape.isGameOver) {

            //Va a iniciar el temporizador.
            mActive = isActive;

            //Si el temporizador es iniciado oculte la imágen de pausa
            if(mActive)
            {
                //Ocultar la imágen de pausa
                GameActivity.mImagePause.setVisibility(View.INVISIBLE);

                //Inicia la música de juego
                GameActivity.playMusic(R.raw.snd_background);
            }
            else
            {
                //Mostrar la imagen de pausa
                GameActivity.mImagePause.setVisibility(View.VISIBLE);

                //Pause el sonido del juego
                GameActivity.releaseMusic();
            }
        }
    }

    public boolean isActive()
    {
        //Retornar el estado del juego
        return mActive;
    }

    public boolean isGameOver()
    {
        //Retornar el estado del juego
        return sephiaShape.isGameOver;
    }

    public SephiaGrid getGrid() {

        //Retorna al Grid
        return sephiaGrid;
    }

    public void restartGame()
    {
        //Reiniciar el juego
        init();
    }

    /**
     * This resets the shape's state, not mAction. It runs once per second while active.
     */
    public void resetAction() {
        //Reiniciar la acción para el siguiente frame
        sephiaShape.resetState();
    }

    /**
     * Only one pending action is held at a time. A new action is ignored until update() consumes
     * the previous one and sets mAction back to ACTION_NONE. The sound plays only for an accepted
     * action other than ACTION_NONE.
     */
    public void setAction(int action) {

        //Si la acción anterrior fue procesada.
        if (mAction == ACTION_NONE) {

            //Colocar la nueva acción pedida.
            mAction = action;

            //Si ingresa una acción reproducir un sonido
            if(mAction != ACTION_NONE)
            {
                //Reproduce el sonido de mover la pieza.
                GameActivity.playSound(R.raw.snd_swap);
            }
        }
    }

    /**
     * setActive(false) must come first. update() keeps running every tick and only checks
     * isGameOver while active, so pausing here keeps later ticks from opening the dialog again.
     */
    public void showFinishDialog()
    {
        //Detener el temporizador.
        setActive(false);

        //Verificar el mayor puntaje
        boolean isHighScore = (GameActivity.mCurrentScore > GameActivity.mTopScore);

        //Asignar nuevo mayor puntaje
        GameActivity.mTopScore = (isHighScore ? GameActivity.mCurrentScore : GameActivity.mTopScore);

        final AlertDialog.Builder builder =
                new AlertDialog.Builder(GameActivity.mPackageContext);
                builder.setTitle(GameActivity.mPackageContext.getString(R.string.text_finish));
                builder.setMessage(GameActivity.mPackageContext.getString(isHighScore ? R.string.text_gameover_highscore : R.string.text_gameover));
                // The dialog cannot be dismissed without choosing a button, so the game stays
                // paused until the player responds.
                builder.setCancelable(false);
                builder.setInverseBackgroundForced(true);
                builder.setPositiveButton(GameActivity.mPackageContext.getString(R.string.text_play_again), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Iniciar el juego!!
                        startInterstitialGame();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(GameActivity.mPackageContext.getString(R.string.text_close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        final AlertDialog alert = builder.create();
                alert.show();
    }

    public void showRestartDialog()
    {
        //Detener el temporizador.
        setActive(false);

        final AlertDialog.Builder builder =
                new AlertDialog.Builder(GameActivity.mPackageContext);
                builder.setTitle(GameActivity.mPackageContext.getString(R.string.text_reset_game));
                builder.setMessage(GameActivity.mPackageContext.getString(R.string.text_reset_confirm));
                // As with the finish dialog, a button must be chosen. "Close" leaves the game
                // paused.
                builder.setCancelable(false);
                builder.setInverseBackgroundForced(true);
                builder.setPositiveButton(GameActivity.mPackageContext.getString(R.string.text_reset), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    //Iniciar el juego!!
                    startInterstitialGame();

                    //Cerrar la ventana de diálogo
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(GameActivity.mPackageContext.getString(R.string.text_close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    dialog.dismiss();

                }
            });

            final AlertDialog alert = builder.create();
                alert.show();
    }

    /**
     * Keys and formats here must match loadGame exactly. commit() writes synchronously before
     * returning.
     */
    public void saveGame()
    {
        //Guarda información de la aplicación/juego actual en las preferencias compartidas
        final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(GameActivity.mPackageContext);
        final SharedPreferences.Editor mEditor = mPrefs.edit();

        //Guarda el nombre del juego que está siendo ejecutado.
        mEditor.putString("GAME", GameActivity.mPackageName);

        //Guarda el mayor puntaje de juego
        mEditor.putInt("TOP_SCORE", GameActivity.mTopScore);

        //Guarda la información de puntaje
        mEditor.putInt("PLAY_SCORE", GameActivity.mCurrentScore);

        //Guarda la duración actual del juego
        mEditor.putInt("PLAY_DURATION", GameActivity.mCurrentDuration);

        //Guarda la información actual estado de la juego
        mEditor.putInt("PLAY_STATE", sephiaShape.mState);

        //Guarda la información actual de la pieza
        mEditor.putInt("PLAY_TYPE", sephiaShape.mType);

        //Guarda la información de la siguiente pieza
        mEditor.putInt("PLAY_NEXT_TYPE", sephiaShape.mNextType);

        //Guarda la información de la orientacción de la pieza
        mEditor.putInt("PLAY_ORIENTATION", sephiaShape.mOrientation);

        //Guarda la información de inicio de la pieza
        mEditor.putBoolean("PLAY_INIT", sephiaShape.isInited);

        //Guarda la información de los espacios en la grilla
        for(int i = 0; i < sephiaGrid.getLength(); i++)
        {
            // The number of cells saved follows the grid's current length. Keys look like
            // "PLAY_CELL(0)", "PLAY_CELL(1)", and so on.
            mEditor.putInt("PLAY_CELL(" + String.valueOf(i) + ")", sephiaGrid.getCell(i));
        }

        //Guarda la información de los elementos que están en la grilla.
        for(int i = 0; i < sephiaShape.mElements.length; i++)
        {
            mEditor.putInt("PLAY_ELEMENT(" + String.valueOf(i) + ")", sephiaShape.mElements[i]);
        }

        //Executar el commit de preferencias
        mEditor.commit();
    }

    /**
     * Nothing is loaded unless the saved "GAME" value equals the current package name. Each
     * default is the current value, so a missing key leaves that field unchanged, except
     * TOP_SCORE, which defaults to 0.
     */
    public void loadGame()
    {
        //Cargar información de la aplicación/juego actual de las preferencias compartidas
        final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(GameActivity.mPackageContext);

        //Verificar el nombre del juego.
        String packTemp = mPrefs.getString("GAME", "");

        //Verifica el nombre del juego cargado, si está guardado es cargado de lo contrario continua con el mismo.
        if(!packTemp.equals(GameActivity.mPackageName))return;

        //Cargar el mejor puntaje
        GameActivity.mTopScore = mPrefs.getInt("TOP_SCORE", 0);

        //Carga el puntaje actual como resultado.
        GameActivity.mCurrentScore = mPrefs.getInt("PLAY_SCORE", GameActivity.mCurrentScore);

        //Carga la duración actual del juego
        GameActivity.mCurrentDuration  = mPrefs.getInt("PLAY_DURATION", GameActivity.mCurrentDuration);

        //Carga la información actual estado de la juego
        sephiaShape.mState = mPrefs.getInt("PLAY_STATE", sephiaShape.mState);

        //Carga la información actual de la pieza
        sephiaShape.mType = mPrefs.getInt("PLAY_TYPE", sephiaShape.mType);

        //Carga la información de la siguiente pieza
        sephiaShape.mNextType = mPrefs.getInt("PLAY_NEXT_TYPE", sephiaShape.mNextType);

        //Carga la información de la orientacción de la pieza
        sephiaShape.mOrientation = mPrefs.getInt("PLAY_ORIENTATION", sephiaShape.mOrientation);

        //Carga la información de inicio de la pieza
        sephiaShape.isInited = mPrefs.getBoolean("PLAY_INIT", sephiaShape.isInited);

        //Carga la información de los espacios en la grilla
        for(int i = 0; i < sephiaGrid.getLength(); i++)
        {
            // The read uses the same key format as saveGame. Cells without a saved key keep their
            // current value.
            sephiaGrid.setCell(i, mPrefs.getInt("PLAY_CELL(" + String.valueOf(i) + ")", sephiaGrid.getCell(i)));
        }

        //Carga la información de los elementos que están en la grilla.
        for(int i = 0; i < sephiaShape.mElements.length; i++)
        {
            sephiaShape.mElements[i] = mPrefs.getInt("PLAY_ELEMENT(" + String.valueOf(i) + ")", sephiaShape.mElements[i]);
        }
    }

    /**
     * Inicia os Anúncios no Formato Interstitial; ao fechar o anúncio o jogo é reiniciado.
     */
    private void initInterstitial(Context mContext, String IDInterstitial)
    {
        //Instancia
        adsInterstitial = new InterstitialAd(mContext);

        //Configura o ID do Anúncio
        adsInterstitial.setAdUnitId(IDInterstitial);

        //Requer o evento de fechar o Anúncio.
        adsInterstitial.setAdListener(new AdListener() {
            // Closing the ad restarts the game, withholds ad permission for another minute, and
            // requests the next ad.
            @Override
            public void onAdClosed()
            {
                //Reiniciar o juego!!
                restartGame();

                //Inicia a autorização de permissão de anúncios
                initInterstitialPermission(1);

                //Carregar um novo anúncio.
                loadInterstitial();
            }
        });
    }

    private void loadInterstitial()
    {
        //Cria uma requisição de anúncio.
        AdRequest.Builder adRequest = new AdRequest.Builder();

        //Cargar el anúncio
        adsInterstitial.loadAd(adRequest.build());
    }

    /**
     * The ad is shown only when permission has been granted and an ad is loaded. When it is shown,
     * the restart happens in onAdClosed instead of here.
     */
    private void startInterstitialGame()
    {
        //Veriifica se o usuário está autorizado e o Anúncio está Carregado.
        if(adsPermission && adsInterstitial.isLoaded())
            adsInterstitial.show();
        else //Inicia o novo jogo.
            restartGame();
    }

    /**
     * Ad permission is cleared at once and granted when the countdown ends. For example, 1 minute
     * gives 1 × 60 × 1000 = 60000 ms.
     */
    private void initInterstitialPermission(int Minuto)
    {
        //Desativa a permição para exibição de anúncios intersticiais
        adsPermission = false;

        //Energisa a permição para exibição de anúncios intersticiais depois dos minutos indicados
        (new CountDownTimer(Minuto * 60 * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                //Energisa a permição para exibição de anúncios intersticiais
                adsPermission = true;
            }

        }).start();
    }
}
